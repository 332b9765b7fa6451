/*
 * Native delegate that uses the c_2 flow unchanged; it is left open so g_2 can extend it.
 */
package com.google.ads.mediation.bidmachine.common.delegate;

import io.bidmachine.nativead.NativeRequest;

/** Loads a BidMachine native ad. */
public class e_2 extends c_2<NativeRequest> {
    public e_2(String tag, a_2 reporter,
            com.google.ads.mediation.bidmachine.prebid.auction.a_2 auction) {
        super(tag, reporter, auction);
    }
}
