// Stand-in for the Google Mobile Ads SDK: an interstitial. load answers loaded on the main looper ("no fill" for ad unit ids
// containing AdRequest.NO_FILL); show answers showed, impression, paid, dismissed (fails for AdRequest.NO_SHOW).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAds;

public class InterstitialAd extends FullScreenAds.Ad {
    InterstitialAd(String adUnitId) { super(adUnitId); }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        FullScreenAds.post(() -> {
            if (FullScreenAds.isNoFill(adUnitId)) loadCallback.onAdFailedToLoad(FullScreenAds.noFill());
            else loadCallback.onAdLoaded(new InterstitialAd(adUnitId));
        });
    }

    /**
     * This stub ignores the activity and displays nothing, whereas the SDK presents the ad over
     * it.
     */
    public void show(Activity activity) { FullScreenAds.show(adUnitId, callback, paidListener, null); }
}
