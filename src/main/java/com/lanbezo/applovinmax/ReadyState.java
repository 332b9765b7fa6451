/*
 * Integer codes for ad readiness: -1 for unavailable, 0 for not cached, 1 for loaded, 2 when
 * something is presented, and 3 or 4 when the show is skipped by the interstitial or rewarded
 * delay.
 */
package com.lanbezo.applovinmax;

/** Codes returned by the interstitial and rewarded state queries. */
public final class ReadyState {
    public static final int READY_STATE_UNAVAILABLE = -1;
    public static final int READY_STATE_NOT_CACHED = 0;
    public static final int READY_STATE_LOADED = 1;
    public static final int READY_STATE_SOMETHING_PRESENTED = 2;
    public static final int READY_STATE_SKIPPED_BY_INTERSTITIAL_DELAY = 3;
    public static final int READY_STATE_SKIPPED_BY_REWARDED_DELAY = 4;

    /**
     * A private constructor, so only the constants are used.
     */
    private ReadyState() {}
}
