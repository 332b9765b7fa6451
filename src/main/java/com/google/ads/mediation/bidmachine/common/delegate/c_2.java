/*
 * Common flow of the BidMachine delegates. load asks the auction first; a refusal is reported as a
 * load failure without touching BidMachine. Otherwise a BidMachineAd of the reporter's ads type is
 * built with this delegate as its listener, then loaded. Each listener callback then forwards to
 * exactly one reporter method, with errors going through a_2.toAdError. Subclasses add showing or
 * a banner view.
 */
package com.google.ads.mediation.bidmachine.common.delegate;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdError;

import io.bidmachine.AdRequest;
import io.bidmachine.BMError;
import io.bidmachine.BidMachineAd;

/**
 * Loads one BidMachine ad from a request that the auction lets through and hands what the ad
 * answers to the reporter.
 */
public abstract class c_2<RequestT extends AdRequest> implements BidMachineAd.Listener {
    private final String tag;
    protected final a_2 reporter;
    private final com.google.ads.mediation.bidmachine.prebid.auction.a_2 auction;
    /**
     * Null until a load passes the auction; each later passing load replaces it.
     */
    protected BidMachineAd ad;

    protected c_2(String tag, a_2 reporter,
            com.google.ads.mediation.bidmachine.prebid.auction.a_2 auction) {
        this.tag = tag;
        this.reporter = reporter;
        this.auction = auction;
    }

    public void load(Context context, RequestT request) {
        // Null means go ahead; a missing request is refused here and never reaches BidMachine.
        AdError rejected = auction.check(request);
        if (rejected != null) {
            reporter.onLoadFailed(rejected);
            return;
        }
        Log.d(tag, "loading " + request);
        // The listener is attached before load, so every callback of this load reaches the
        // reporter.
        ad = new BidMachineAd(context, reporter.getAdsType()).setListener(this);
        ad.load(request);
    }

    /** Shows the ad; before any load there is nothing to show (nor anyone to tell). */
    protected void show() {
        if (ad != null) {
            ad.show();
        }
    }

    @Override
    public void onAdLoaded(BidMachineAd ad) {
        reporter.onLoaded();
    }

    @Override
    public void onAdLoadFailed(BidMachineAd ad, BMError error) {
        reporter.onLoadFailed(a_2.toAdError(error));
    }

    @Override
    public void onAdShown(BidMachineAd ad) {
        reporter.onShown();
    }

    @Override
    public void onAdShowFailed(BidMachineAd ad, BMError error) {
        reporter.onShowFailed(a_2.toAdError(error));
    }

    @Override
    public void onAdImpression(BidMachineAd ad) {
        reporter.onImpression();
    }

    @Override
    public void onAdRewarded(BidMachineAd ad) {
        reporter.onRewarded();
    }

    @Override
    public void onAdClosed(BidMachineAd ad) {
        reporter.onClosed();
    }
}
