/*
 * Each prebid ad owns one reporter built in its constructor, with the ad itself as the object
 * given to onSuccess on load. The constructor is package-private, so subclasses live in this
 * package and implement load.
 */
package com.google.ads.mediation.bidmachine.prebid;

import android.content.Context;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;

import io.bidmachine.AdsType;

/**
 * Base of the prebid ads: one ad of one format, loaded from a BidMachine request that the app
 * fetched before the AdMob request. What the load and the show give is reported to the mediation
 * callback through the reporter that getReporter() returns.
 */
public abstract class a_2 {
    private final com.google.ads.mediation.bidmachine.common.delegate.a_2 reporter;

    a_2(String tag, AdsType adsType, MediationAdLoadCallback callback) {
        // The reporter only stores this reference and first uses it in onLoaded, after
        // construction has ended.
        reporter = new com.google.ads.mediation.bidmachine.common.delegate.a_2(
                tag, adsType, callback, this);
    }

    protected final com.google.ads.mediation.bidmachine.common.delegate.a_2 getReporter() {
        return reporter;
    }

    /** Loads the ad from the BidMachine request of this ad's format. */
    public abstract void load(Context context, Object request);
}
