/*
 * Adapts an interstitial request to the mediation interstitial interface. The constructor passes
 * the tag, AdsType.Interstitial and the load callback to a_2. Calls to load and showAd go straight
 * to the delegate, which was built with the same tag.
 */
package com.google.ads.mediation.bidmachine.prebid;

import android.content.Context;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAd;

import io.bidmachine.AdsType;
import io.bidmachine.interstitial.InterstitialRequest;

final class c_2 extends a_2
        implements MediationInterstitialAd {
    /**
     * This initializer runs after the a_2 constructor, so getReporter() observes the state
     * a_2 established.
     */
    private final com.google.ads.mediation.bidmachine.common.delegate.d_2 delegate =
            new com.google.ads.mediation.bidmachine.common.delegate.d_2(
                    "AdMobBMInterstitialPrebidAd", getReporter(),
                    new com.google.ads.mediation.bidmachine.prebid.auction.a_2());

    public c_2(
            MediationAdLoadCallback callback) {
        super("AdMobBMInterstitialPrebidAd", AdsType.Interstitial, callback);
    }

    @Override
    public void showAd(Context context) {
        delegate.showAd(context);
    }

    public void load(Context context, InterstitialRequest interstitialRequest) {
        delegate.load(context, interstitialRequest);
    }

    // Forwards the untyped request as an InterstitialRequest
    @Override
    public void load(Context context, Object request) {
        // The cast makes this call bind to the InterstitialRequest overload instead of recursing
        // into itself. A request of another type throws ClassCastException before the delegate is
        // reached, while null passes the cast.
        load(context, (InterstitialRequest) request);
    }
}
