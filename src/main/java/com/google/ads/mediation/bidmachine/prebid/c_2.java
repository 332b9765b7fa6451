package com.google.ads.mediation.bidmachine.prebid;

import android.content.Context;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;

import io.bidmachine.AdsType;
import io.bidmachine.interstitial.InterstitialRequest;

final class c_2 extends a_2
        implements MediationInterstitialAd {
    /**
     * This initializer runs after the a_2 constructor, so a() observes the state a_2 established.
     */
    private final com.google.ads.mediation.bidmachine.common.delegate.d_2 e =
            new com.google.ads.mediation.bidmachine.common.delegate.d_2(
                    "AdMobBMInterstitialPrebidAd", a(),
                    new com.google.ads.mediation.bidmachine.prebid.auction.a_2());

    public c_2(
            MediationAdLoadCallback callback) {
        super("AdMobBMInterstitialPrebidAd", AdsType.Interstitial, callback);
    }

    @Override
    public void showAd(Context context) {
        // Showing is delegated entirely, so display depends on the delegate having completed a
        // load first.
        e.showAd(context);
    }

    public void a(Context context, InterstitialRequest interstitialRequest) {
        e.a(context, interstitialRequest);
    }

    // Forwards the untyped request as an InterstitialRequest
    @Override
    public void a(Context context, Object request) {
        // Passing anything other than an InterstitialRequest throws ClassCastException at this
        // cast.
        a(context, (InterstitialRequest) request);
    }
}
