/*
 * Adapts a rewarded request to the mediation rewarded interface. a_2 receives the tag,
 * AdsType.Rewarded and the load callback, while load and showAd forward to a delegate created with
 * the same tag and a_2's reporter.
 */
package com.google.ads.mediation.bidmachine.prebid;

import android.content.Context;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;

import io.bidmachine.AdsType;
import io.bidmachine.rewarded.RewardedRequest;

final class e_2 extends a_2
        implements MediationRewardedAd {
    /**
     * Runs after the a_2 constructor completes, so getReporter() reflects a_2's initialized state.
     */
    private final com.google.ads.mediation.bidmachine.common.delegate.f_2 delegate =
            new com.google.ads.mediation.bidmachine.common.delegate.f_2(
                    "AdMobBMRewardedPrebidAd", getReporter(),
                    new com.google.ads.mediation.bidmachine.prebid.auction.a_2());

    public e_2(
            MediationAdLoadCallback callback) {
        super("AdMobBMRewardedPrebidAd", AdsType.Rewarded, callback);
    }

    @Override
    public void showAd(Context context) {
        delegate.showAd(context);
    }

    public void load(Context context, RewardedRequest rewardedRequest) {
        delegate.load(context, rewardedRequest);
    }

    // Forwards the untyped request as a RewardedRequest
    @Override
    public void load(Context context, Object request) {
        // Overload choice follows the static type, so the cast binds this call to load(Context,
        // RewardedRequest) rather than to itself. A wrong type throws ClassCastException.
        load(context, (RewardedRequest) request);
    }
}
