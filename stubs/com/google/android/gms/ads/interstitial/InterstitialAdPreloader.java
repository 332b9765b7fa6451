// Stand-in for the Google Mobile Ads SDK: the interstitial preloader. start fills a pool of one ad per ad unit on the main looper
// ("no fill" for ad unit ids containing AdRequest.NO_FILL); pollAd takes the ad and refills.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.FullScreenAds;
import com.google.android.gms.ads.preload.PreloadCallbackV2;
import com.google.android.gms.ads.preload.PreloadConfiguration;

public class InterstitialAdPreloader {
    private static final FullScreenAds.Pool<InterstitialAd> pool = new FullScreenAds.Pool<>(InterstitialAd::new);

    /**
     * This stub ignores the configuration, including its buffer size, which the SDK uses to size
     * the pool.
     */
    public static boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        return pool.start(preloadId, callback);
    }

    public static boolean isAdAvailable(String preloadId) { return pool.isAdAvailable(preloadId); }

    public static InterstitialAd pollAd(String preloadId) { return pool.pollAd(preloadId); }

    public static void destroyAll() { pool.destroyAll(); }
}
