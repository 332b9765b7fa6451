// Stand-in for the Google Mobile Ads SDK: what the stand-in interstitial and rewarded ads share.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

public final class FullScreenAds {
    private FullScreenAds() {}

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static boolean isNoFill(String adUnitId) { return adUnitId != null && adUnitId.contains(AdRequest.NO_FILL); }

    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", null, null);
    }

    public static ResponseInfo responseInfo(String adUnitId) { return ResponseInfo.forAdUnit(adUnitId); }

    /**
     * A show: showed, impression, paid, then (reward, for rewarded) and dismissed. An ad unit id
     * containing AdRequest.NO_SHOW fails to show instead.
     */
    public static void show(String adUnitId, @Nullable FullScreenContentCallback cb, @Nullable OnPaidEventListener paid, @Nullable Runnable reward) {
        post(() -> {
            if (adUnitId != null && adUnitId.contains(AdRequest.NO_SHOW)) {
                if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(0, "Ad failed to show.", "com.google.android.gms.ads"));
                return;
            }
            if (cb != null) { cb.onAdShowedFullScreenContent(); cb.onAdImpression(); }
            if (paid != null) paid.onPaidEvent(AdValue.zza(AdValue.PrecisionType.ESTIMATED, "USD", 5000L));
            if (reward != null) reward.run();
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
