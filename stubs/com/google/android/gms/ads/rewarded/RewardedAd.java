// Stand-in for the Google Mobile Ads SDK: a rewarded ad. load answers loaded on the main looper ("no fill" for ad unit ids
// containing AdRequest.NO_FILL); show answers showed, impression, paid, reward, dismissed (fails for AdRequest.NO_SHOW).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAds.Ad {
    RewardedAd(String adUnitId) { super(adUnitId); }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        FullScreenAds.post(() -> {
            if (FullScreenAds.isNoFill(adUnitId)) loadCallback.onAdFailedToLoad(FullScreenAds.noFill());
            else loadCallback.onAdLoaded(new RewardedAd(adUnitId));
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        // This stub ignores the activity and always grants RewardItem.DEFAULT_REWARD; the SDK
        // shows the ad there and grants the reward set for the ad unit.
        FullScreenAds.show(adUnitId, callback, paidListener, () -> rewardListener.onUserEarnedReward(RewardItem.DEFAULT_REWARD));
    }
}
