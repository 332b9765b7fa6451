package com.google.ads.mediation.bidmachine.prebid;

import android.content.Context;

import com.google.android.gms.ads.mediation.MediationAdLoadCallback;

import io.bidmachine.AdsType;

/**
 * Base of the prebid ads: one ad of one format, loaded from a BidMachine request that the app
 * fetched before the AdMob request. What the load and the show give is reported to the mediation
 * callback through the reporter that a() returns.
 */
public abstract class a_2 {
    private final com.google.ads.mediation.bidmachine.common.delegate.a_2 d;

    a_2(String tag, AdsType adsType, MediationAdLoadCallback callback) {
        d = new com.google.ads.mediation.bidmachine.common.delegate.a_2(
                tag, adsType, callback, this);
    }

    protected final com.google.ads.mediation.bidmachine.common.delegate.a_2 a() {
        return d;
    }

    /** Loads the ad from the BidMachine request of this ad's format. */
    public abstract void a(Context context, Object request);
}
