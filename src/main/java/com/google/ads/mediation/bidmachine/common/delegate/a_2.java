/*
 * Forwards one mediated ad's lifecycle to Google Mobile Ads. onLoaded hands the ad object to the
 * load callback's onSuccess and keeps the callback it returns. The later show methods report to
 * that kept callback and do nothing without one. Load failures go to onFailure instead, and
 * toAdError maps BidMachine errors into this adapter's error domain.
 */
package com.google.ads.mediation.bidmachine.common.delegate;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;

import io.bidmachine.AdsType;
import io.bidmachine.BMError;

/**
 * Reports one mediated ad to Google Mobile Ads: the load result to the load callback, then the
 * show events to the ad callback that a successful load got back.
 */
public final class a_2 {
    /**
     * Domain of every AdError this adapter builds; the prebid auction uses it too.
     */
    public static final String ERROR_DOMAIN = "com.google.ads.mediation.bidmachine";

    private final String tag;
    private final AdsType adsType;
    private final MediationAdLoadCallback callback;
    /**
     * The object given to onSuccess; the prebid base class passes itself.
     */
    private final Object ad;
    /**
     * Null until onLoaded, and it stays null when onSuccess returned something other than a
     * MediationAdCallback.
     */
    private MediationAdCallback adCallback;

    public a_2(String tag, AdsType adsType, MediationAdLoadCallback callback, Object ad) {
        this.tag = tag;
        this.adsType = adsType;
        this.callback = callback;
        this.ad = ad;
    }

    public AdsType getAdsType() {
        return adsType;
    }

    @SuppressWarnings("unchecked")
    public void onLoaded() {
        Log.d(tag, adsType + " ad loaded");
        // The raw-typed callback is why unchecked warnings are suppressed. The result of onSuccess
        // is what receives the show events.
        Object result = callback.onSuccess(ad);
        adCallback = result instanceof MediationAdCallback ? (MediationAdCallback) result : null;
    }

    public void onLoadFailed(AdError error) {
        Log.d(tag, adsType + " ad failed to load: " + error.getMessage());
        callback.onFailure(error);
    }

    public void onShown() {
        if (adCallback != null) {
            adCallback.onAdOpened();
        }
    }

    public void onShowFailed(AdError error) {
        if (adCallback != null) {
            adCallback.onAdFailedToShow(error);
        }
    }

    public void onImpression() {
        if (adCallback != null) {
            adCallback.reportAdImpression();
        }
    }

    public void onRewarded() {
        // instanceof also rejects null, so rewards reach only a rewarded callback.
        if (adCallback instanceof MediationRewardedAdCallback) {
            ((MediationRewardedAdCallback) adCallback).onUserEarnedReward();
        }
    }

    public void onClosed() {
        if (adCallback != null) {
            adCallback.onAdClosed();
        }
    }

    /** A BidMachine error as a Google Mobile Ads error of this adapter. */
    public static AdError toAdError(BMError error) {
        // Code and message carry over unchanged, e.g. BidMachine code 2 becomes AdError code 2 in
        // ERROR_DOMAIN.
        return new AdError(error.getCode(), error.getMessage(), ERROR_DOMAIN);
    }
}
