// Stand-in for the AppLovin MAX rewarded ad: as the interstitial stand-in, and a show also
// answers the reward (1 "coins") before hidden.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.StandInAd;

public class MaxRewardedAd extends MaxInterstitialAd {
    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    /**
     * A new object each call; the real getInstance returns one shared instance per ad unit id.
     */
    public static MaxRewardedAd getInstance(String adUnitId) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        super.setListener(listener);
    }

    @Override
    void onShown(StandInAd shown) {
        ((MaxRewardedAdListener) listener).onUserRewarded(shown, new MaxReward() {
            public String getLabel() { return "coins"; }
            public int getAmount() { return 1; }
        });
    }
}
