/*
 * Native counterpart using the same tag and AdsType.Native as d_2, but its delegate is a g_2 held
 * through the c_2 type.
 */
package com.google.ads.mediation.bidmachine.prebid;

import android.content.Context;

import com.google.ads.mediation.bidmachine.common.delegate.g_2;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;

import io.bidmachine.AdsType;
import io.bidmachine.nativead.NativeRequest;

final class f_2 extends a_2 {
  /**
   * Initialized after the a_2 constructor returns, so getReporter() sees a_2's state; the declared
   * type c_2 limits calls to c_2's members.
   */
  private final com.google.ads.mediation.bidmachine.common.delegate.c_2 delegate =
      new g_2("AdMobBMNativePrebidAd", getReporter(),
          new com.google.ads.mediation.bidmachine.prebid.auction.a_2());

  public f_2(
      MediationAdLoadCallback callback) {
    super("AdMobBMNativePrebidAd", AdsType.Native, callback);
  }

  public void load(Context context, NativeRequest nativeRequest) {
    delegate.load(context, nativeRequest);
  }

  // Forwards the untyped request as a NativeRequest
  @Override
  public void load(Context context, Object request) {
    load(context, (NativeRequest) request);
  }
}
