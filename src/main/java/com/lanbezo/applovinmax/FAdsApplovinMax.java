/*
 * Static entry point that routes every call to a lazily created FAdsCore. Calls that change state
 * wrap a lambda and post it with FAdsUtils.postOnHandler to the core's handler, so they return
 * before they take effect. Getters call the core directly on the caller's thread. getCore is
 * synchronized and builds a new core when there is none or the current one reports itself
 * destroyed. That is how a call after destroyAds gets a fresh core.
 */
package com.lanbezo.applovinmax;

import android.app.Activity;

/**
 * Static facade over one shared FAdsCore, for a game. Calls that change ad state are posted to
 * the core's main handler and run later; readers answer at once. A destroyed core is replaced by
 * a new one on the next call, so the module can be set up again after destroyAds.
 */
public class FAdsApplovinMax {
    /**
     * A compile-time constant, so Java callers inline its value.
     */
    public static final String FADS_VERSION = "1.9.2";
    /**
     * Null until first use; it is read and replaced only inside the synchronized getCore.
     */
    private static FAdsCore core = null;

    private FAdsApplovinMax() {}

    /**
     * Package-private, so other classes in this package get the same core. Example: once
     * destroyAds has run and isDestroyed is true, the next isModuleInitialized call gets a new
     * core and answers from that core's state.
     */
    static synchronized FAdsCore getCore() {
        if (core == null || core.isDestroyed()) {
            core = new FAdsCore();
        }
        return core;
    }

    // The runnable asks for the core again when it runs, so a core replaced in between gets it.
    private static void post(Runnable action) {
        // getCore may create a core here, so the handler belongs to a core that was not destroyed
        // at the time of posting.
        FAdsUtils.postOnHandler(getCore().getHandler(), action);
    }

    public static void setListener(FAdsApplovinMaxListener listener) {
        post(() -> getCore().setListener(listener));
    }

    /** A null or empty configData uses the bundled config; configKey picks an object out of it. */
    public static void init(Activity activity, String configData, String configKey, String configTag) {
        // The arguments are captured as they are, with no checks here, so a null activity reaches
        // the core unchanged.
        post(() -> getCore().init(activity, configData, configKey, configTag));
    }

    public static boolean isModuleInitialized() {
        // Read directly, so a call right after init can still get false while the posted init is
        // waiting to run.
        return getCore().isModuleInitialized();
    }

    public static void setBannerEnabled(Activity activity, boolean enabled) {
        post(() -> getCore().setBannerEnabled(activity, enabled));
    }

    public static void showBanner(Activity activity, String placement, String subPlacement) {
        post(() -> getCore().showBanner(activity, placement, subPlacement));
    }

    public static void hideBanner() {
        post(() -> getCore().hideBanner());
    }

    public static int getBannerHeight(Activity activity) {
        // Answered synchronously from the core, unlike the banner show and hide calls, which are
        // posted.
        return getCore().getBannerHeight(activity);
    }

    public static boolean isAdaptiveBanner() {
        return getCore().isAdaptiveBanner();
    }

    public static void setInterstitialEnabled(Activity activity, boolean enabled) {
        post(() -> getCore().setInterstitialEnabled(activity, enabled));
    }

    public static int getInterstitialState(String placement) {
        // Synchronous; a show posted just before is not reflected until that posted runnable has
        // run.
        return getCore().getInterstitialState(placement);
    }

    public static void showInterstitial(String placement, String subPlacement) {
        post(() -> getCore().showInterstitial(placement, subPlacement));
    }

    public static double getInterstitialEcpm(Activity activity) {
        // Returned at once from the core's current state on the calling thread.
        return getCore().getInterstitialEcpm(activity);
    }

    public static void setRewardedEnabled(Activity activity, boolean enabled) {
        post(() -> getCore().setRewardedEnabled(activity, enabled));
    }

    public static int getRewardedState() {
        // Synchronous, like the interstitial state, so it can lag behind pending posted calls.
        return getCore().getRewardedState();
    }

    public static void showRewarded(String placement, String subPlacement) {
        post(() -> getCore().showRewarded(placement, subPlacement));
    }

    public static void updateRewardedSettings(Activity activity, int value) {
        post(() -> getCore().updateRewardedSettings(activity, value));
    }

    public static void grantConsent(Activity activity, boolean granted) {
        post(() -> getCore().grantConsent(activity, granted));
    }

    public static void setCcpa(Activity activity, boolean apply, boolean optOut) {
        post(() -> getCore().setCcpa(activity, apply, optOut));
    }

    public static void setCcpaApply(Activity activity, boolean apply) {
        post(() -> getCore().setCcpaApply(activity, apply));
    }

    public static void setLogEnabled(boolean enabled) {
        post(() -> getCore().setLogEnabled(enabled));
    }

    public static boolean isDebugMode() {
        // Read directly from the core; a pending setLogEnabled may not be reflected yet.
        return getCore().isDebugMode();
    }

    public static void setTablet(boolean tablet) {
        post(() -> getCore().setTablet(tablet));
    }

    public static boolean isTablet(Activity activity) {
        // Reads from the core at once, so a value from a setTablet call that is still pending may
        // not show yet.
        return getCore().isTablet(activity);
    }

    public static void setCustomValue(String value) {
        post(() -> getCore().setCustomValue(value));
    }

    public static void setCustomValues(String key, String... values) {
        // The varargs array is captured as it is; with no values, the core receives an empty
        // array.
        post(() -> getCore().setCustomValues(key, values));
    }

    public static void setCustomInt(int value) {
        post(() -> getCore().setCustomInt(value));
    }

    public static void setCustomTag(String tag) {
        post(() -> getCore().setCustomTag(tag));
    }

    public static void setUserSettingEnabled(boolean enabled) {
        post(() -> getCore().setUserSettingEnabled(enabled));
    }

    public static void setUserSetting(String key, String value) {
        post(() -> getCore().setUserSetting(key, value));
    }

    public static void resumeAds(Activity activity) {
        post(() -> getCore().resumeAds(activity));
    }

    public static void pauseAds() {
        post(() -> getCore().pauseAds());
    }

    public static void onStartedOtherActivity() {
        post(() -> getCore().onStartedOtherActivity());
    }

    public static void destroyAds(Activity activity) {
        // Once this runs and the core reports itself destroyed, the next facade call builds a new
        // core.
        post(() -> getCore().destroyAds(activity));
    }
}
