/*
 * Callback interface the host implements. The three event methods differ only in name, and each
 * takes an event name, a raw params map and an integer priority.
 */
package com.lanbezo.applovinmax;

import android.view.View;

import java.util.HashMap;

/**
 * The host app's sink for everything the MAX module reports: analytics events (with an
 * EventPriority value), initialization, banner position, impression revenue, reward and the end
 * of a fullscreen ad.
 */
public interface FAdsApplovinMaxListener {
    void FAdsEvent(String event, HashMap params, int priority);

    void FAdsEventImmediately(String event, HashMap params, int priority);

    void FAdsEventImmediatelyAdjust(String event, HashMap params, int priority);

    void FAdsMaxInitialized();

    void FAdsBannerPosition(View container, int widthPx, int heightPx);

    /**
     * adType is a plain int, not one of the AdFormatType or AdType enums.
     */
    void FAdsOnImpressionRevenue(int adType, String revenue);

    void FAdsShouldReward();

    void FAdsEndedFullscreen();
}
