// Stand-in for the Google Mobile Ads SDK: a banner view. loadAd answers on the main looper: loaded, impression and a paid event, or
// "no fill" when the ad unit id contains AdRequest.NO_FILL.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener adListener;
    private AdSize adSize;
    private String adUnitId;
    private ResponseInfo responseInfo;
    private OnPaidEventListener paidListener;
    private boolean destroyed;

    public AdView(Context context) { super(context); }

    public void setAdListener(AdListener listener) { adListener = listener; }
    public void setAdSize(AdSize size) { adSize = size; }
    public AdSize getAdSize() { return adSize; }
    public void setAdUnitId(String id) { adUnitId = id; }
    public String getAdUnitId() { return adUnitId; }
    public ResponseInfo getResponseInfo() { return responseInfo; }
    public void setOnPaidEventListener(OnPaidEventListener listener) { paidListener = listener; }

    /**
     * The request is ignored, and a null size or ad unit is accepted, where the real view throws
     * IllegalStateException before loading.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || adListener == null) return;
            if (adUnitId != null && adUnitId.contains(AdRequest.NO_FILL)) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", null, null));
                return;
            }
            responseInfo = ResponseInfo.forAdUnit(adUnitId);
            adListener.onAdLoaded();
            adListener.onAdImpression();
            if (paidListener != null) paidListener.onPaidEvent(AdValue.zza(AdValue.PrecisionType.ESTIMATED, "USD", 1000L));
        });
    }

    /**
     * No-ops; the real view pauses and resumes its ad.
     */
    public void pause() {}
    public void resume() {}
    public void destroy() { destroyed = true; }
}
