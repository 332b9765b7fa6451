// Stand-in for the Google Mobile Ads SDK: preload callbacks.
package com.google.android.gms.ads.preload;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.ResponseInfo;

public abstract class PreloadCallbackV2 {
    public void onAdPreloaded(String preloadId, @Nullable ResponseInfo responseInfo) {}
    public void onAdFailedToPreload(String preloadId, AdError adError) {}
    public void onAdsExhausted(String preloadId) {}
}
