package com.google.ads.mediation.bidmachine.prebid;

import android.content.Context;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;

import io.bidmachine.AdsType;
import io.bidmachine.nativead.NativeRequest;

final class d_2 extends a_2 {
    /**
     * The initializer runs after super(...), so getReporter() sees a_2's state. The tag string is
     * the same one f_2 uses.
     */
    private final com.google.ads.mediation.bidmachine.common.delegate.e_2 delegate =
            new com.google.ads.mediation.bidmachine.common.delegate.e_2(
                    "AdMobBMNativePrebidAd", getReporter(),
                    new com.google.ads.mediation.bidmachine.prebid.auction.a_2());

    public d_2(
            MediationAdLoadCallback callback) {
        // The tag given here matches the delegate's tag above; keep the two in step.
        super("AdMobBMNativePrebidAd", AdsType.Native, callback);
    }

    public void load(Context context, NativeRequest nativeRequest) {
        delegate.load(context, nativeRequest);
    }

    // Forwards the untyped request as a NativeRequest
    @Override
    public void load(Context context, Object request) {
        // A request that is not a NativeRequest throws ClassCastException here.
        load(context, (NativeRequest) request);
    }
}
