package com.google.android.gms.ads.mediation;

import android.content.Context;

/** Stand-in for Google Mobile Ads' mediated rewarded ad: it shows itself when asked. */
public interface MediationRewardedAd {
  void showAd(Context context);
}
