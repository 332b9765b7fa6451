package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

/** Stand-in for Google Mobile Ads' callback for a mediated ad's show events. */
public interface MediationAdCallback {
  void onAdOpened();

  void onAdFailedToShow(AdError adError);

  void reportAdImpression();

  void reportAdClicked();

  void onAdClosed();
}
