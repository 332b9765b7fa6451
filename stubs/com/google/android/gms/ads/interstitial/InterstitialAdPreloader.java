// Stand-in for the Google Mobile Ads SDK: the interstitial preloader. start fills a pool of one ad per ad unit on the main looper
// ("no fill" for ad unit ids containing AdRequest.NO_FILL); pollAd takes the ad and refills.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.FullScreenAds;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdPreloader {
    private static final Map<String, InterstitialAd> pool = new HashMap<>();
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
            pool.put(id, new InterstitialAd(id));
            cb.onAdPreloaded(id, FullScreenAds.responseInfo(id));
        });
    }

    public static boolean isAdAvailable(String preloadId) { return pool.containsKey(preloadId); }

    public static InterstitialAd pollAd(String preloadId) {
        InterstitialAd ad = pool.remove(preloadId);
        if (ad != null && callbacks.containsKey(preloadId)) fill(preloadId);
        return ad;
    }

    public static void destroyAll() { pool.clear(); callbacks.clear(); }
}
