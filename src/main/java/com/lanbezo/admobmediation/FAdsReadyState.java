/*
 * Holds the status codes as int constants from 0 to 5. The private constructor keeps the class
 * from being instantiated, so it serves only as a namespace for them.
 */
package com.lanbezo.admobmediation;

/** The codes interstitialReadyStatus and rewardedReadyStatus return. */
public final class FAdsReadyState {
    public static final int READY_STATE_ERROR = 0;
    public static final int READY_STATE_LOADED = 1;
    public static final int READY_STATE_NOT_CACHED = 2;
    public static final int READY_STATE_DELAY_INTERSTITIAL = 3;
    public static final int READY_STATE_DELAY_REWARDED = 4;
    public static final int READY_STATE_SOMETHING_PRESENTED = 5;

    private FAdsReadyState() {
    }
}
