/*
 * Rewarded delegate whose showAd shows the ad load created. The reward reaches AdMob only if the
 * load callback returned a MediationRewardedAdCallback, as the reporter's onRewarded checks.
 */
package com.google.ads.mediation.bidmachine.common.delegate;

import android.content.Context;

import io.bidmachine.rewarded.RewardedRequest;

/** Loads and shows a BidMachine rewarded ad; its reward goes to AdMob's rewarded callback. */
public final class f_2 extends c_2<RewardedRequest> {
    public f_2(String tag, a_2 reporter,
            com.google.ads.mediation.bidmachine.prebid.auction.a_2 auction) {
        super(tag, reporter, auction);
    }

    public void showAd(Context context) {
        show();
    }
}
