// Stand-in for the AppLovin MAX interstitial: loadAd answers loaded on the main looper (or fails
// for a "no_fill" ad unit, see StandInAd); showAd answers displayed, revenue paid, then hidden
// (or display failed for a "no_show" ad unit).
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.StandInAd;

public class MaxInterstitialAd {
    protected final String adUnitId;
    protected final MaxAdFormat format;
    protected MaxAdListener listener;
    protected MaxAdRevenueListener revenueListener;
    protected StandInAd ad;
    protected final Handler handler = new Handler(Looper.getMainLooper());

    public MaxInterstitialAd(String adUnitId) {
        this(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    MaxInterstitialAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isReady() {
        return ad != null;
    }

    public void loadAd() {
        handler.post(() -> {
            if (listener == null) {
                return;
            }
            if (StandInAd.isNoFill(adUnitId)) {
                listener.onAdLoadFailed(adUnitId, StandInAd.noFill(adUnitId));
            } else {
                ad = new StandInAd(adUnitId, format);
                listener.onAdLoaded(ad);
            }
        });
    }

    /**
     * placement and activity are ignored here; the real SDK displays the ad in the activity given.
     */
    public void showAd(String placement, Activity activity) {
        StandInAd shown = ad;
        ad = null;
        if (shown == null || listener == null) {
            return;
        }
        handler.post(() -> {
            if (StandInAd.isNoShow(adUnitId)) {
                listener.onAdDisplayFailed(shown, StandInAd.noShow(adUnitId));
                return;
            }
            listener.onAdDisplayed(shown);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(shown);
            }
            onShown(shown);
            // Hidden follows straight after displayed in the same post; a real interstitial is
            // hidden only when the user closes it.
            listener.onAdHidden(shown);
        });
    }

    void onShown(StandInAd shown) {
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
        ad = null;
    }
}
