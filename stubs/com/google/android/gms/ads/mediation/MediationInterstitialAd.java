package com.google.android.gms.ads.mediation;

import android.content.Context;

/** Stand-in for Google Mobile Ads' mediated interstitial: it shows itself when asked. */
public interface MediationInterstitialAd {
  void showAd(Context context);
}
