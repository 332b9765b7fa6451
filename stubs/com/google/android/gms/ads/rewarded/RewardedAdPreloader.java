// Stand-in for the Google Mobile Ads SDK: the interstitial preloader. start fills a pool of one ad per ad unit on the main looper
// ("no fill" for ad unit ids containing AdRequest.NO_FILL); pollAd takes the ad and refills.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.FullScreenAds;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.HashMap;
import java.util.Map;

public class RewardedAdPreloader {
    private static final Map<String, RewardedAd> pool = new HashMap<>();
    private static final Map<String, PreloadCallbackV2> callbacks = new HashMap<>();

    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        callbacks.put(preloadId, callback);
        fill(preloadId);
        return true;
    }

    private static void fill(String id) {
        FullScreenAds.post(() -> {
            PreloadCallbackV2 cb = callbacks.get(id);
            if (cb == null) return;
            if (FullScreenAds.isNoFill(id)) { cb.onAdFailedToPreload(id, FullScreenAds.noFill()); return; }
            pool.put(id, new RewardedAd(id));
            cb.onAdPreloaded(id, FullScreenAds.responseInfo(id));
        });
    }

    public static boolean isAdAvailable(String preloadId) { return pool.containsKey(preloadId); }

    public static RewardedAd pollAd(String preloadId) {
        RewardedAd ad = pool.remove(preloadId);
        if (ad != null && callbacks.containsKey(preloadId)) fill(preloadId);
        return ad;
    }

    public static void destroyAll() { pool.clear(); callbacks.clear(); }
}
