// Stand-in for the Google Mobile Ads SDK: what the stand-in interstitial and rewarded ads share.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.preload.PreloadCallbackV2;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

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
            // Showed, impression, paid and dismissed all run in one post; a real full-screen ad is
            // dismissed only when the user closes it.
            if (cb != null) { cb.onAdShowedFullScreenContent(); cb.onAdImpression(); }
            if (paid != null) paid.onPaidEvent(AdValue.zza(AdValue.PrecisionType.ESTIMATED, "USD", 5000L));
            if (reward != null) reward.run();
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }

    /** What a stand-in interstitial and rewarded ad hold: ad unit, show callback, paid listener. */
    public abstract static class Ad {
        protected final String adUnitId;
        protected FullScreenContentCallback callback;
        protected OnPaidEventListener paidListener;

        protected Ad(String adUnitId) { this.adUnitId = adUnitId; }

        public String getAdUnitId() { return adUnitId; }
        public ResponseInfo getResponseInfo() { return responseInfo(adUnitId); }
        public FullScreenContentCallback getFullScreenContentCallback() { return callback; }
        public void setFullScreenContentCallback(FullScreenContentCallback cb) { callback = cb; }
        public void setOnPaidEventListener(OnPaidEventListener listener) { paidListener = listener; }
    }

    /**
     * A preloader's pool: start fills one ad per ad unit on the main looper (or no fill), pollAd
     * takes the ad and refills.
     */
    public static final class Pool<T> {
        /**
         * One ad per ad unit id, whatever buffer size a real preload configuration asks for; a new
         * fill replaces the held ad.
         */
        private final Map<String, T> pool = new HashMap<>();
        private final Map<String, PreloadCallbackV2> callbacks = new HashMap<>();
        private final Function<String, T> factory;

        public Pool(Function<String, T> factory) { this.factory = factory; }

        public boolean start(String id, PreloadCallbackV2 callback) {
            callbacks.put(id, callback);
            fill(id);
            return true;
        }

        private void fill(String id) {
            post(() -> {
                PreloadCallbackV2 cb = callbacks.get(id);
                if (cb == null) return;
                if (isNoFill(id)) { cb.onAdFailedToPreload(id, noFill()); return; }
                pool.put(id, factory.apply(id));
                cb.onAdPreloaded(id, responseInfo(id));
            });
        }

        public boolean isAdAvailable(String id) { return pool.containsKey(id); }

        public T pollAd(String id) {
            T ad = pool.remove(id);
            if (ad != null && callbacks.containsKey(id)) fill(id);
            return ad;
        }

        public void destroyAll() { pool.clear(); callbacks.clear(); }
    }
}
