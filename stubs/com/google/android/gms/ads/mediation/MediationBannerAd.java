package com.google.android.gms.ads.mediation;

import android.view.View;

/** Stand-in for Google Mobile Ads' mediated banner: it hands over the view to show. */
public interface MediationBannerAd {
  View getView();
}
