package com.lanbezo.admobmediation;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Static facade over one shared FAdsMediationManager. Calls that change ad state are posted to the
 * manager's main handler and run later. Readers and a few setters run at once on the caller's
 * thread.
 */
public class FAdsAdmob {
    public static final String MODULE_VERSION = "1.2.8";
    private static FAdsAdmob instance = null;
    private FAdsMediationManager fAdsModule = null;

    /**
     * Private, so getFAdsInstance is the only place one is built. Each facade owns exactly one
     * manager, created eagerly here.
     */
    private FAdsAdmob() {
        fAdsModule = new FAdsMediationManager();
    }

    /**
     * To ENABLED or DISABLED banner ads.
     *
     * @param activity Current Activity Instance
     * @param enabled  boolean value enabled ads or not
     */
    public static void fadsEnableBanner(Activity activity, boolean enabled) {
        // The lambda calls getFAdsInstance() again when it runs, not when it is posted. If the
        // manager is replaced in between, the new one receives the call. The same holds for every
        // posted call in this class.
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().setBannerEnabled(activity, enabled);
        });
    }

    /**
     * To ENABLED or DISABLED Interstitial ads.
     *
     * @param activity Current Activity Instance
     * @param enabled  boolean value enabled ads or not
     */
    public static void fadsEnableInterstitial(Activity activity, boolean enabled) {
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().setInterstitialEnabled(activity, enabled);
        });
    }

    /**
     * To ENABLED or DISABLED Rewarded ads.
     *
     * @param activity Current Activity Instance
     * @param enabled  boolean value enabled ads or not
     */
    public static void fadsEnableRewarded(Activity activity, boolean enabled) {
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().setRewardedEnabled(activity, enabled);
        });
    }

    /**
     * Show the banner ad
     *
     * @param activity  Current Activity Instance
     * @param tag       banner tag
     * @param placement banner placement
     */
    public static void bannerShow(@NonNull Activity activity, @Nullable String tag, @Nullable String placement) {
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().showBanner(activity, tag, placement);
        });
    }

    /**
     * Hide the banner ad
     */
    public static void bannerHide() {
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().hideBanner();
        });
    }

    /**
     * fadsApplyBannerBackground
     *
     * @param ColourCode banner Background Colour
     */
    public static void fadsApplyBannerBackground(int ColourCode) {
        // Forwards to setBannerBackgroundColor synchronously on the caller's thread, unlike the
        // posted show and enable calls.
        getFAdsInstance().setBannerBackgroundColor(ColourCode);
    }

    /**
     * fadsSetUserId
     *
     * @param userId user Id
     */
    public static void fadsSetUserId(@Nullable String userId) {
        getFAdsInstance().setUserId(userId);
    }

    /**
     * fadsSetDayFromInstall
     *
     * @param days days since install
     */
    public static void fadsSetDayFromInstall(int days) {
        getFAdsInstance().setRefreshInterval(days);
    }

    /**
     * fAdsApplyBannerHeight
     *
     * @param activity Current Activity Instance
     */
    public static int fAdsApplyBannerHeight(Activity activity) {
        return getFAdsInstance().getBannerHeight(activity);
    }

    /**
     * fAdsIsBannerAdaptive
     */
    public static boolean fAdsIsBannerAdaptive() {
        return getFAdsInstance().isAdaptiveBanner();
    }

    /**
     * Method used to update the ad content
     *
     * @param adUnitTag ad unit tag
     * @param adUnits   ad units
     */
    public static void setAdContent(@Nullable String adUnitTag, @Nullable String... adUnits) {
        // adUnits is the caller's varargs array, captured by reference. If the caller passes an
        // explicit array and changes it before the runnable executes, the changed contents are
        // applied.
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), new Runnable() {
            @Override
            public void run() {
                getFAdsInstance().setAdUnits(adUnitTag, adUnits);
            }
        });
    }

    /**
     * Method used to initialize the configuration
     *
     * @param activity Current Activity Instance
     * @param log      first config value
     * @param throwLog second config value
     * @param XorTest  third config value
     */
    public static void initializeConfig(Activity activity, @Nullable String log, @Nullable String throwLog, @Nullable String XorTest) {
        getFAdsInstance().initialize(activity, log, throwLog, XorTest);
    }

    /**
     * show Inspector
     *
     * @param activity Current Activity Instance
     */
    public static void showInspector(Activity activity) {
        getFAdsInstance().openAdInspector(activity);
    }

    /**
     * intersitialState
     */

    public static int interstitialReadyStatus() {

        // Synchronous: the int comes straight back from getInterstitialReadyState on the caller's
        // thread, without posting to the handler.
        return getFAdsInstance().getInterstitialReadyState();
    }

    /**
     * Responsible for showing the interstitial ad
     *
     * @param type0,type1 tags of the interstitial ad.
     */
    public static void interstitialShow(@Nullable String type0, @Nullable String type1) {
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().showInterstitialWithTags(type0, type1);
        });
    }

    /**
     * Method responsible for showing the rewarded ad
     *
     * @param type0,type1 tags of the rewarded ad.
     */
    public static void rewardedShow(@Nullable String type0, @Nullable String type1) {
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().showRewardedWithTags(type0, type1);
        });
    }

    /**
     * rewardedReadyStatus
     */

    public static int rewardedReadyStatus() {

        return getFAdsInstance().getRewardedReadyState();
    }


    /**
     * get Connection Name
     *
     * @param context Current  Context Instance
     */
    public static String getConnectionName(Context context) {
        // Any exception from the connectivity lookup yields "unknown" instead of propagating to
        // the caller.
        try {
            return FAdsConnectivity.getConnectionName(context, false);
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * set CCPA for Consent
     *
     * @param activity Current Activity Instance
     * @param OptOut   Optout Boolean value true||false
     * @param Apply    optional Boolean value true||false
     */
    public static void setCCPA(@NonNull Activity activity, boolean OptOut, boolean Apply) {
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().setCcpa(activity, Apply, OptOut);
        });
    }

    /**
     * set GDPR for Consent
     *
     * @param activity Current Activity Instance
     * @param GDPR     GDPR Consent Value
     */
    public static void grantConsent(Activity activity, boolean GDPR) {
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().setConsent(activity, GDPR);
        });
    }

    /**
     * To check clear cache
     *
     * @param context Current Context Instance
     */
    public static boolean clearCache(Context context) {
        return FAdsUtils.clearConfigCache(context);
    }

    /**
     * Convert dp to px
     *
     * @param activity Current Activity Instance
     * @param dp       value in dp
     */
    public static int dpToPx(Activity activity, int dp) {
        return FAdsUtils.dpToPx(activity, dp);
    }

    /**
     * Is Event Log
     */
    public static boolean isLog() {
        return getFAdsInstance().isLogEnabled();
    }

    /**
     * Set Event Log Consent
     *
     * @param LogValue FAds Log Value
     */

    public static void setLog(boolean LogValue) {
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().setLogEnabled(LogValue);
        });
    }

    /**
     * @param fadsListener mediation listener
     */
    public static void setListener(FAdsAdmobMediationListener fadsListener) {
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().setListener(fadsListener);
        });
    }

    /**
     * @param tabletVal tablet flag
     */
    public static void setTablet(boolean tabletVal) {
        FAdsUtils.postToHandler(getFAdsInstance().getMainHandler(), () -> {
            getFAdsInstance().setTablet(tabletVal);
        });
    }

    public static boolean isTabletScreen(Activity activity) {
        return getFAdsInstance().isTablet(activity);
    }

    public static void setAdjustInitialized(boolean adjustInit) {
        getFAdsInstance().setAdjustInitialized(adjustInit);
    }

    /**
     * Before initialization this logs a debug note and answers true, so events are logged by
     * default rather than dropped.
     */
    public static boolean shouldLogEvent(String adjustTag, String adjustPlacement) {
        if (isInit()) {
            return FAdsEventPolicy.shouldLog(adjustTag, adjustPlacement);
        } else {
            FAdsUtils.logDebug("Initialize FAds first");
            return true;
        }
    }

    public static void setAdjustEventToken(String adjustTag, String adjustToken) {
        getFAdsInstance().setAdjustEventToken(adjustTag, adjustToken);
    }

    public static double getLTVRevenue(Activity activity) {
        // Reading the value also goes through getFAdsInstance, so it can trigger creation or
        // replacement of the manager.
        FAdsMediationManager fadsMediationManager = FAdsAdmob.getFAdsInstance();

        return fadsMediationManager.getReportedValue(activity);
    }

    /**
     * Goes through getFAdsInstance, so checking the state creates a manager when none exists yet.
     */
    public static boolean isInit() {
        return getFAdsInstance().isInitializedPublic();
    }

    /**
     * Always returns an empty String.
     */
    public static String getLogStackTrace() {
        return "";
    }

    /**
     * Lazily creates the singleton, and replaces it whenever its manager reports isSuperDisabled.
     * Callers always get the current manager, but a reference kept from an earlier call may point
     * to a discarded one.
     */
    public static FAdsMediationManager getFAdsInstance() {
        if (null == instance) {
            instance = new FAdsAdmob();
        } else if (instance.fAdsModule.isSuperDisabled()) {
            // Clearing the field first means the discarded facade is no longer referenced, even if
            // the constructor below throws. In that case the next call simply tries again from
            // null.
            instance = null;
            instance = new FAdsAdmob();
        }

        return instance.fAdsModule;
    }
}
