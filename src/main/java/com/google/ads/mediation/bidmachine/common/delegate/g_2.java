/*
 * Adds nothing to e_2, so it loads, reports and forwards callbacks identically.
 */
package com.google.ads.mediation.bidmachine.common.delegate;

/** The second native delegate: it loads the same way as {@link e_2}. */
public final class g_2 extends e_2 {
    public g_2(String tag, a_2 reporter,
            com.google.ads.mediation.bidmachine.prebid.auction.a_2 auction) {
        super(tag, reporter, auction);
    }
}
