/*
 * Interstitial delegate. showAd shows the ad that load created and does nothing if load never
 * created one.
 */
package com.google.ads.mediation.bidmachine.common.delegate;

import android.content.Context;

import io.bidmachine.interstitial.InterstitialRequest;

/** Loads and shows a BidMachine interstitial. */
public final class d_2 extends c_2<InterstitialRequest> {
    public d_2(String tag, a_2 reporter,
            com.google.ads.mediation.bidmachine.prebid.auction.a_2 auction) {
        super(tag, reporter, auction);
    }

    public void showAd(Context context) {
        show();
    }
}
