package com.google.android.gms.ads.mediation;

/** Stand-in for Google Mobile Ads' callback for a mediated rewarded ad's events. */
public interface MediationRewardedAdCallback extends MediationAdCallback {
  void onUserEarnedReward();
}
