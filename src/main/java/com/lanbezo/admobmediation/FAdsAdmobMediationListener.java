/*
 * Implemented by the host app and called by the module, e.g. ConsentFormHelper sends
 * ad_consent_required through FAdsEvent with EventPriority.IMPORTANT.value. The three event
 * methods share one shape: a name, a HashMap of string params and an int priority.
 */
package com.lanbezo.admobmediation;

import android.view.View;

import java.util.HashMap;

/**
 * What the host app receives from the AdMob module: analytics events, initialization, banner
 * position, full-screen start and end, and rewards.
 */
public interface FAdsAdmobMediationListener {
    void FAdsEvent(String eventName, HashMap<String, String> params, int priority);

    void FAdsEventImmediately(String eventName, HashMap<String, String> params, int priority);

    /** An event for Adjust; eventName is the Adjust token when one was set for the event. */
    void FAdsEventImmediatelyAdjust(String eventName, HashMap<String, String> params, int priority);

    void FAdsAdMobInitialized();

    void FAdsBannerPosition(View banner, int width, int height);

    void FAdsStartedFullscreen();

    void FAdsEndedFullscreen();

    void FAdsShouldReward();
}
