package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

/**
 * Stand-in for Google Mobile Ads' mediation load callback: an adapter reports its loaded ad (and
 * gets back the callback for that ad's events) or the error.
 */
public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
  MediationAdCallbackT onSuccess(MediationAdT mediationAd);

  void onFailure(AdError adError);
}
