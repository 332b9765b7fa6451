/*
 * Banner delegate: the shared c_2 load flow, plus access to the view of the ad that load created.
 */
package com.google.ads.mediation.bidmachine.common.delegate;

import android.view.View;

import io.bidmachine.banner.BannerRequest;

/** Loads a BidMachine banner; its view is what AdMob shows. */
public final class b_2 extends c_2<BannerRequest> {
    public b_2(String tag, a_2 reporter,
            com.google.ads.mediation.bidmachine.prebid.auction.a_2 auction) {
        super(tag, reporter, auction);
    }

    /** The banner's view once loaded, else null. */
    public View getView() {
        // ad is assigned as soon as load starts, so a null ad here means load never ran or the
        // auction refused the request.
        return ad != null ? ad.getView() : null;
    }
}
