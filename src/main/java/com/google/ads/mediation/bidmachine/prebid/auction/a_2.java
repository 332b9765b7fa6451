/*
 * The gate every delegate consults before loading. check returns null to allow a load, or an
 * invalid-request AdError in the adapter's domain.
 */
package com.google.ads.mediation.bidmachine.prebid.auction;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;

/**
 * The prebid auction: the request has already won its auction in the app, so it is loaded as it
 * is; only a missing request (none was appended to the AdMob request) cannot be.
 */
public class a_2 {
    public a_2() {}

    /** Null when {@code request} may be loaded, else the reason it may not. */
    public AdError check(io.bidmachine.AdRequest request) {
        // Only null is refused, e.g. when takeRequest found no key in the extras; any real request
        // passes.
        if (request == null) {
            return new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                    "No prebid BidMachine request",
                    com.google.ads.mediation.bidmachine.common.delegate.a_2.ERROR_DOMAIN);
        }
        return null;
    }
}
