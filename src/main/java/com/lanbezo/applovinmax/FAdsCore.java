/*
 * Runs an ad module on top of the MAX mediation SDK: it loads a config, starts the SDK, then
 * creates and drives one banner, one interstitial and one rewarded ad, choosing each
 * implementation from feature flags. Control flows from init, through the onLoaded callback handed
 * to FAdsUtils.loadConfig, to postInitialized, onConfigLoaded and startAdsSdk; MaxInitListener
 * then calls initSdk, which runs startSdk to build the enabled formats. Collaborators such as
 * managers, loaders and helpers are created lazily and cached in fields, so every format shares
 * the same instances; destroyAds drops several of them. Activity lifecycle callbacks, registered
 * once during initSdk, pause and resume the ads and tear everything down when the count of live
 * activities reaches zero. Fields such as bannerShown, the placement strings and the per-format
 * enabled flags record caller requests made before the module is ready, so startSdk and resumeAds
 * can replay them later.
 */
package com.lanbezo.applovinmax;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanbezo.admobmediation.EventPriority;
import com.lanbezo.admobmediation.FAdsCustomBannerViewGroup;
import com.applovin.sdk.AppLovinSdk;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.inmobi.sdk.InMobiSdk;
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager;
import com.unity3d.ads.UnityAds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.ConfigReporter;
import analytics.LogSettings;
import bannerad.BannerAd;
import bannerimpl.CascadeFloorBannerAd;
import bannerimpl.DefaultBannerAd;
import bannerimpl.ExtraWaterfallBannerAd;
import bannerimpl.SingleViewBannerAd;
import bannerimpl.TwoViewsBannerAd;
import bannermodel.BannerCascadeFloor;
import bannermodel.BannerExtraModel;
import bannermodel.BannerManualDelaysModel;
import bannermodel.BannerRotationAdUnit;
import bannermodel.BannerSize;
import bannerusecases.DelayHelper;
import bannerusecases.DelayHelperImpl;
import bannerusecases.ExpandedUseCase;
import bannerusecases.ExpandedUseCaseImpl;
import cascade.CascadeAdUnit;
import consent.CachedRequestFactory;
import consent.ConsentManager;
import consent.DefaultRequestFactory;
import consent.RequestFactory;
import delay.DelayController;
import delay.DelayControllerImpl;
import features.ConfigFeatureFlags;
import features.Feature;
import features.FeatureFlags;
import helpers.TransientHelper;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import logging.FAdsLogger;
import managers.AdManager;
import managers.AdsMediator;
import managers.CompositeAdsMediator;
import managers.InterstitialAdManager;
import managers.MaxAdManager;
import managers.RewardedAdManager;
import postbid.PostBidInitializer;
import rewardedshow.RewardedShowHelper;
import segmentation.AdUnitSegmentation;
import segmentation.SegmentedAdUnit;
import state.AdsState;
import status.SdkStatusListener;
import tracking.AdEventAggregator;
import tracking.AdEventTracker;
import usecases.AdsSession;
import usecase.BackgroundTimeTrackingUseCase;
import usecase.CustomTargeting;
import usecases.BackgroundTimeTrackingUseCaseImpl;
import usecases.BannerLoader;
import usecases.BannerLoaderImpl;
import usecases.BannerViewClickHandlerUseCase;
import usecases.BannerViewClickHandlerUseCaseImpl;
import usecases.InterstitialGate;
import usecases.InterstitialLoader;
import usecases.InterstitialLoaderImpl;
import usecases.RewardedDelayHelper;
import usecases.RewardedDelayHelperImpl;
import usecases.RewardedLoader;
import usecases.RewardedSettings;
import usecases.RewardedSettingsImpl;

/**
 * Holds all mutable module state. Only getConfig, getFeatureFlags, setListener, setTablet and
 * checkConnectionAvailable are synchronized; every other field is read and written without locks.
 */
class FAdsCore {
    private RequestFactory adsRequestFactory;
    private FAdsCustomBannerViewGroup bannerContainer;
    private Handler mainHandler;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Null until init or setTablet sets it; isTablet treats null like false and then relies only
     * on what MAX reports.
     */
    private Boolean tabletMode;
    private FAdsApplovinMaxListener listener;
    /**
     * The single banner implementation built by initBanner; it is also the first source
     * getCurrentActivity consults.
     */
    private BannerAd bannerView;
    private FAdsInterstitial interstitialAd;
    private FAdsRewarded rewardedAd;
    /**
     * Set to true only by destroyAds and not cleared anywhere in this class, so isDestroyed keeps
     * reporting true after a teardown.
     */
    private boolean destroyed;
    /**
     * Stored by showBanner before any readiness check, so startSdk, resumeAds and recreateBanner
     * can replay the last requested placement.
     */
    private String bannerPlacement;
    protected String bannerSubPlacement;
    /**
     * Guards startSdk, resumeAds and the initial canLoad value of a new rewarded ad in
     * createRewardedAndRun.
     */
    private boolean enabled = true;
    /**
     * One config instance for the whole lifetime; loadConfig fills it in place, and most helpers
     * receive this same reference, so its later changes reach them all.
     */
    private final FAdsConfig config = new FAdsConfig();
    private PlatformBridge platformBridge = null;
    /**
     * Each format flag changes only through its setXEnabled method, which builds the format when
     * the flag goes from false to true and tears it down when it is set to false.
     */
    private boolean bannerEnabled = false;
    /**
     * Caller intent, set by showBanner and cleared by hideBanner; scheduleBannerReset and
     * tryToShowBannerAfterPause use it to decide whether the banner should come back on screen.
     */
    private boolean bannerShown = false;
    private boolean interstitialEnabled = false;
    private boolean rewardedEnabled = false;
    /**
     * Set to true by startAdsSdk when the SDK start is requested and back to false once initSdk
     * runs.
     */
    private boolean mediationInProgress = false;
    /**
     * Set to true in initSdk and false in destroyAds; every load, show and state method checks it
     * first.
     */
    private boolean initialized = false;
    private final FAdsPrivacy privacyState = FAdsPrivacyStore.INSTANCE;
    private RewardedAdManager rewardedAdManager = null;
    private InterstitialAdManager interstitialAdManager = null;
    private MaxAdManager maxAdManager = null;
    private AdsMediator adsMediator = null;
    /**
     * Wraps the first activity it is built from in a weak reference and serves delayed and
     * UI-thread work; destroyAds cancels it and sets it to null so the next call wraps a fresh
     * activity.
     */
    private ActivityRunner activityReference = null;
    private FAdsCallback adsCallback = null;
    private InterstitialLoader interstitialLoader = null;
    private RewardedSettings rewardedSettings = null;
    private DelayController delayController = null;
    private FeatureFlags featureFlags = null;
    private ConsentManager consentManager = null;
    private SdkStatusListener statusListener = null;
    private BannerViewClickHandlerUseCase bannerClickHandler = null;
    private RewardedLoader rewardedLoader = null;
    private DelayHelper delayHelper = null;
    private BackgroundTimeTrackingUseCase backgroundTimeTracking = null;
    private RewardedDelayHelper rewardedDelayHelper = null;
    private ExpandedUseCase expandedUseCase = null;
    private BannerLoader bannerLoader = null;
    private InterstitialGate interstitialGate = null;
    private AdEventTracker adEventTracker = null;
    private RewardedShowHelper rewardedShowHelper = null;
    private FAdsEcpmSegmentation segmentationHelper = null;
    private TransientHelper transientHelper = null;
    /**
     * Set by getRewardedState when it reports a rewarded ad as loaded only because an interstitial
     * can stand in; showRewarded consumes it to show that interstitial instead.
     */
    private final AtomicBoolean autoShowPending = new AtomicBoolean();
    /**
     * Activity passed to init; getCurrentActivity returns it only when no ad object holds an
     * activity, and destroyAds clears it.
     */
    private Activity lastActivity = null;

    // Re-runs the state refresh and the connection checks whenever the consent status changes.
    private ConsentManager.Listener consentListener = new ConsentManager.Listener() {
        @Override
        public void onStatusChanged(ConsentManager.ConsentStatus consentStatus) {
            FAdsCore.this.registerHelper(FAdsCore.this.getCurrentActivity());
            // Both connection checks touch only ads that are neither loaded nor on screen, so a
            // consent change never blocks an ad that is ready to show.
            FAdsCore.this.checkInterstitialConnection();
            FAdsCore.this.checkRewardedConnection();
        }
    };

    public FAdsCore() {}

    /**
     * When post-bid mediation is on, creation waits until PostBidInitializer reports back;
     * otherwise loadInterstitial runs at once, and it is the only place an interstitial instance
     * is built.
     */
    private void initInterstitial(Activity activity) {
        FAdsLogger.logger.log("interstitial init called");
        FAdsAction initAction = () -> loadInterstitial(activity);
        if (getFeatureFlags(getConfig()).isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            PostBidInitializer.initialize(activity, getConfig(), () -> runAfterPostBidInit(initAction));
        } else {
            initAction.invoke();
        }
    }

    /**
     * Flags are tested in a fixed priority order: fast waterfall, extra waterfall, segmentation,
     * floor optimization, cascade, post-bid and finally the default; the first enabled one wins,
     * so with both INTERSTITIAL_EXTRA_WF and IS_INTERSTITIAL_CASCADE_WF on, the extra-waterfall
     * class is built.
     */
    private void loadInterstitial(Activity activity) {
        if (getFeatureFlags(getConfig()).isEnabled(Feature.INTERSTITIAL_FAST_WF)) {
            this.interstitialAd = new FAdsFastWaterfallInterstitial(activity, getConfig(), this.listener,
                    getAdsMediator(activity), getAdsCallback(), getInterstitialLoader(),
                    new AdPlacementHelper(activity, getFeatureFlags(getConfig()), getConfig()),
                    getFeatureFlags(getConfig()), getActivityReference(activity), getDelayController(),
                    getBackgroundTimeTracking(this.config), getRewardedDelayHelper(), getBannerLoader(activity),
                    getRewardedShowHelper());
            this.interstitialAd.setListener(this.listener);
        } else if (getFeatureFlags(getConfig()).isEnabled(Feature.INTERSTITIAL_EXTRA_WF)) {
            this.interstitialAd = new FAdsExtraWaterfallInterstitial(activity, getConfig(), this.listener, null,
                    getAdsMediator(activity), getAdsCallback(), getInterstitialLoader(),
                    new AdPlacementHelper(activity, getFeatureFlags(getConfig()), getConfig()),
                    getFeatureFlags(getConfig()), getActivityReference(activity), getDelayController(),
                    getBackgroundTimeTracking(this.config), getRewardedDelayHelper(), getBannerLoader(activity),
                    getRewardedShowHelper());
            this.interstitialAd.setListener(this.listener);
        } else if (isInterstitialSegmentationEnabled()) {
            this.interstitialAd = new FAdsSegmentedInterstitial(activity, getConfig(), this.listener, null,
                    getAdsMediator(activity), getAdsCallback(), getInterstitialLoader(),
                    new AdPlacementHelper(activity, getFeatureFlags(getConfig()), getConfig()),
                    getFeatureFlags(getConfig()), getDelayController(), getBackgroundTimeTracking(this.config),
                    getRewardedDelayHelper(), getBannerLoader(activity), getRewardedShowHelper(),
                    getSegmentationHelper(activity));
        } else if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)) {
            // The segmented, floor and cascade branches get the listener only through their
            // constructors; setListener is not called on them here.
            this.interstitialAd = new FAdsFloorInterstitial(activity, getConfig(), this.listener,
                    getAdsMediator(activity), getAdsCallback(), getInterstitialLoader(),
                    new AdPlacementHelper(activity, getFeatureFlags(getConfig()), getConfig()),
                    getFeatureFlags(getConfig()), getDelayController(), getBackgroundTimeTracking(this.config),
                    getRewardedDelayHelper(), getBannerLoader(activity), getRewardedShowHelper(),
                    getSegmentationHelper(activity));
        } else if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_INTERSTITIAL_CASCADE_WF)) {
            this.interstitialAd = new FAdsCascadeInterstitial(activity, getConfig(), this.listener,
                    getAdsMediator(activity), getAdsCallback(), getInterstitialLoader(),
                    new AdPlacementHelper(activity, getFeatureFlags(getConfig()), getConfig()),
                    getFeatureFlags(getConfig()), getDelayController(), getBackgroundTimeTracking(this.config),
                    getRewardedDelayHelper(), getBannerLoader(activity), getRewardedShowHelper());
        } else if (getFeatureFlags(getConfig()).isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
            // Reached only when every flag above is off, even though initInterstitial already
            // waited for post-bid initialization whenever MEDIATION_POST_BID_INTERSTITIAL is on.
            this.interstitialAd = new FAdsPostBidInterstitial(activity, getConfig(), this.listener, null,
                    getAdsMediator(activity), getAdsCallback(), getInterstitialLoader(),
                    new AdPlacementHelper(activity, getFeatureFlags(getConfig()), getConfig()),
                    getFeatureFlags(getConfig()), getActivityReference(activity), getDelayController(),
                    getBackgroundTimeTracking(this.config), getRewardedDelayHelper(), getBannerLoader(activity),
                    getRewardedShowHelper());
            this.interstitialAd.setListener(this.listener);
        } else {
            this.interstitialAd = new FAdsDefaultInterstitial(activity, getConfig(), this.listener, null,
                    getAdsMediator(activity), getAdsCallback(), getInterstitialLoader(),
                    new AdPlacementHelper(activity, getFeatureFlags(getConfig()), getConfig()),
                    getFeatureFlags(getConfig()), getDelayController(), getBackgroundTimeTracking(this.config),
                    getRewardedDelayHelper(), getBannerLoader(activity), getRewardedShowHelper());
            this.interstitialAd.setListener(this.listener);
            // Only the default branch attaches the auto-show-on-fail callback.
            setupAutoShowOnFail(this.interstitialAd);
        }
    }

    /**
     * Registered as the rewarded show-failed callback when IS_SHOW_INTER_REWARDED_ON_FAIL is on.
     * It reports an ad_sdk_data event with the connection type, then shows the interstitial under
     * the rewarded ad's placement. It returns Unit because it runs as a Kotlin Function0.
     */
    private Unit showInterstitialOnRewardedFail(Activity activity) {
        if (canShowInterstitialInstead()) {
            if (this.listener != null) {
                HashMap<String, String> map = new HashMap<>();
                map.put("connection", FAdsConnection.getConnectionType(activity, false));
                FAdsUtils.addCommonParams(map);
                map.put("event", "rewardedOnFailShow");
                this.listener.FAdsEvent("ad_sdk_data", map, EventPriority.DEFAULT.getValue());
            }
            // If the rewarded ad was already destroyed, the interstitial is shown with empty
            // placement strings.
            String placement = this.rewardedAd != null ? this.rewardedAd.getPlacement() : "";
            String subPlacement = this.rewardedAd != null ? this.rewardedAd.getSubPlacement() : "";
            showInterstitial(placement, subPlacement);
        } else {
            // getInterstitialState with an empty placement runs the same delay gates a real show
            // request would, so the log explains why substitution was refused.
            FAdsLogger.logger.log("IS_SHOW_INTER_REWARDED_ON_FAIL is false: " + getInterstitialState(""));
        }
        return Unit.INSTANCE;
    }

    /**
     * Skips the request when the rewarded ad is already loading or loaded, so startSdk reusing an
     * existing instance does not start a second waterfall.
     */
    private void loadRewardedFromInit() {
        FAdsRewarded rewarded = this.rewardedAd;
        if (rewarded != null && !rewarded.isLoading() && !this.rewardedAd.isLoaded()) {
            FAdsLogger.logger.log("rewarded load called from initAllInternalThings");
            loadRewarded();
        }
    }

    /**
     * Static adapter that turns StartupCheck.run into the Function0 that runDelayed expects.
     */
    private static Unit runStartupCheck(Activity activity) {
        StartupCheck.run(activity);
        return Unit.INSTANCE;
    }

    /**
     * Registered as the rewarded auto-show callback. getRewardedState can report LOADED while only
     * setting autoShowPending, and in that case the showRewarded call below shows the interstitial
     * instead.
     */
    private Unit autoShowRewardedOnFail() {
        if (getRewardedState() == ReadyState.READY_STATE_LOADED) {
            String placement = this.rewardedAd != null ? this.rewardedAd.getPlacement() : "";
            String subPlacement = this.rewardedAd != null ? this.rewardedAd.getSubPlacement() : "";
            showRewarded(placement, subPlacement);
        }
        return Unit.INSTANCE;
    }

    /**
     * Entered only from MaxInitListener once the SDK finishes initializing. initialized is set
     * before the listener check, so the module counts as initialized even when the missing
     * listener stops the rest of the setup.
     */
    private void initSdk(Activity activity) {
        this.mediationInProgress = false;
        this.initialized = true;
        scheduleDelayedInit(activity);
        if (this.listener == null) {
            FAdsLogger.logger.log("FAds initilization error: listener is null. Use setListener before initialization");
            return;
        }
        // Created once and handed to MAX, so repeated SDK initializations do not stack status
        // listeners.
        if (this.statusListener == null) {
            this.statusListener = new SdkStatusListener();
            this.statusListener.setListener(this.listener);
            MaxMediation.INSTANCE.setStatusListener(activity, this.statusListener);
        }
        // These log lines read the shared privacy store, not config, so they show the consent
        // state that actually reaches the mediation layer.
        FAdsLogger.logger.log("FAds initialized, canCollectPersonalInformation: %s ", this.privacyState.canCollectPersonalInformation());
        FAdsLogger.logger.log("FAds ccpaOptOut: %s ", this.privacyState.isCcpaOptOut());
        FAdsLogger.logger.log("FAds isConsentAgree: %s ", this.privacyState.isConsentAgree());
        FAdsLogger.logger.log("Is consent granted: %s ", this.privacyState.isConsentAgree());
        // EventReporter needs the listener and config before any ad object starts sending events.
        EventReporter.setup(this.listener, this.config);
        // Lifecycle callbacks are installed only after SDK init, so pause and resume handling
        // starts at that point.
        registerLifecycleCallbacks(activity);
        FAdsUtils.prepare(activity);
        if (isInitialized()) {
            startSdk(activity);
        } else {
            FAdsLogger.logger.log("waiting for ApplovinMAX initialization...");
        }
        // The host is told initialization finished only after startSdk has queued the enabled
        // formats.
        this.listener.FAdsMaxInitialized();
        if (this.config.isStartupTaskEnabled()) {
            // Optional startup work, controlled by config, runs through the shared activity
            // runner.
            FAdsStartupTask.run(activity, getActivityReference(activity), this.listener);
        }
        // Deferred MAX settings are applied later by scheduleAdsStart, after its configured delay.
        scheduleAdsStart(activity);
    }

    /**
     * Called after an interstitial finishes. The old instance is always torn down, and a fresh one
     * is built for the next show only when an activity is still available; Throwable is caught so
     * a failure here cannot escape from the ad's finished callback.
     */
    private void restartInterstitial() {
        try {
            Activity activity = getCurrentActivity();
            interstitialUnsubscribeInternal();
            if (activity != null) {
                FAdsLogger.logger.log("interstitial restartInterstitial");
                loadInterstitialIfNeeded(activity);
            }
        } catch (Throwable e) {
            FAdsLogger.logger.log("interstitial restartInterstitial error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Like restartInterstitial, but loadRewarded runs as the after-create action, so the new
     * instance starts loading as soon as it exists, which may be after the configured start delay.
     */
    private void restartRewarded() {
        try {
            Activity activity = getCurrentActivity();
            rewardedUnsubscribeInternal();
            if (activity != null) {
                FAdsLogger.logger.log("rewarded restartRewarded");
                startRewardedInit(activity, () -> loadRewarded());
            }
        } catch (Exception ex) {
            FAdsLogger.logger.log("rewarded restartRewarded error: %s ", ex.getLocalizedMessage());
        }
    }

    /**
     * Registers the callbacks only once; a second call returns early while lifecycleCallbacks is
     * non-null, and destroyAds sets it back to null.
     */
    private void registerLifecycleCallbacks(Activity activity) {
        if (activity == null) {
            return;
        }
        if (this.lifecycleCallbacks != null) {
            return;
        }
        this.lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            // Starts at 1 for the activity that was already alive at registration. For example,
            // main activity (1), second opened (2), second closed (1), main closed (0) tears the
            // ads down.
            private int activityCount = 1;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The MAX debugger screen is excluded so opening it neither counts as an app
                // activity nor triggers consent handling.
                if (!FAdsCore.this.isMaxDebuggerActivity(activity)) {
                    this.activityCount++;
                    FAdsLogger.logger.log("activity created: %s ", activity.getClass().getName());
                    FAdsCore.this.registerConsentHelper(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (!FAdsCore.this.isMaxDebuggerActivity(activity)) {
                    this.activityCount--;
                    FAdsLogger.logger.log("activity destroyed: %s ", activity.getClass().getName());
                    FAdsLogger.logger.log("activity count: %s ", this.activityCount);
                    // When the last counted activity is destroyed, the consent listener is
                    // detached before destroyAds drops the state it relies on.
                    if (this.activityCount <= 0) {
                        FAdsCore.this.detachConsentListener(activity);
                        FAdsCore.this.destroyAds(activity);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (!FAdsCore.this.isMaxDebuggerActivity(activity)) {
                    FAdsLogger.logger.log("activity paused: %s ", activity.getClass().getName());
                    // Pause, resume and start logic acts only for the activity that currently owns
                    // the ads, as reported by getCurrentActivity.
                    if (activity.equals(FAdsCore.this.getCurrentActivity())) {
                        FAdsCore.this.pauseAds();
                        FAdsCore.this.getConsentManager(activity).stop(activity);
                        FAdsCore.this.registerHelper(activity);
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Foreground tracking is matched by class name and runs before the debugger
                // filter, so a fresh instance of the same activity class still counts as a return
                // to the foreground.
                if (FAdsCore.this.isSameActivityClass(activity)) {
                    FAdsCore.this.getBackgroundTimeTracking(FAdsCore.this.config).onForeground();
                    FAdsCore.this.getAdEventTracker(FAdsCore.this.getCurrentActivity()).onForeground();
                }
                if (!FAdsCore.this.isMaxDebuggerActivity(activity)) {
                    FAdsLogger.logger.log("activity resumed:%s ", activity.getClass().getName());
                    if (activity.equals(FAdsCore.this.getCurrentActivity())) {
                        FAdsCore.this.resumeAds(activity);
                        FAdsCore.this.getConsentManager(activity).start(activity);
                        FAdsCore.this.registerHelper(activity);
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (!FAdsCore.this.isMaxDebuggerActivity(activity)) {
                    FAdsLogger.logger.log("activity started: %s ", activity.getClass().getName());
                    // Any other activity coming to the front tells the fullscreen ads and the
                    // activity tracker, which uses the configured list of tracked activities.
                    if (!activity.equals(FAdsCore.this.getCurrentActivity())) {
                        FAdsCore.this.onStartedOtherActivity();
                        FAdsActivityTracker.INSTANCE.onActivityStarted(activity,
                                FAdsCore.this.getConfig().getTrackedActivities(),
                                FAdsCore.this.getFeatureFlags(FAdsCore.this.getConfig()));
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Background tracking runs for every stopped activity, including the MAX debugger,
                // because it sits before the filter.
                FAdsCore.this.getBackgroundTimeTracking(FAdsCore.this.config).onBackground();
                FAdsCore.this.getAdEventTracker(FAdsCore.this.getCurrentActivity()).onBackground();
                if (!FAdsCore.this.isMaxDebuggerActivity(activity)) {
                    FAdsLogger.logger.log("activity stopped: %s ", activity.getClass().getName());
                    // notifyFullscreenEnded fires only when the stopped activity's class differs
                    // from the current activity's class.
                    FAdsCore.this.notifyFullscreenEnded(activity);
                }
            }

            // Empty bodies are still required because the interface declares these methods.
            @Override
            public void onActivityPreStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
    }

    /**
     * Switches each bundled network SDK between debug and quiet logging from config.isLogEnabled;
     * MAX verbose logging is changed only after initialization. One try block covers every call,
     * so the first network SDK missing from the classpath skips the calls after it.
     */
    private void applyLogLevel() {
        try {
            if (this.config.isLogEnabled()) {
                UnityAds.setDebugMode(true);
                IronSourceLoggerManager.getLogger().setDebugLevel(0);
                InneractiveAdManager.setLogLevel(0);
                if (this.initialized) {
                    MaxMediation.INSTANCE.setVerboseLogging(getCurrentActivity(), true);
                }
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
            } else {
                UnityAds.setDebugMode(false);
                IronSourceLoggerManager.getLogger().setDebugLevel(4);
                InneractiveAdManager.setLogLevel(7);
                if (this.initialized) {
                    MaxMediation.INSTANCE.setVerboseLogging(getCurrentActivity(), false);
                }
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.NONE);
            }
        } catch (NoClassDefFoundError e) {
            FAdsLogger.logger.log("setLogInternal: NoClassDefFoundError onError: %s ", e.getLocalizedMessage());
        } catch (Throwable e2) {
            FAdsLogger.logger.log("setLogInternal: onError: %s ", e2.getLocalizedMessage());
        }
    }

    /**
     * Once getDeferredConfigDelay has elapsed, hands the deferred config and its flag to MAX
     * through the shared activity runner.
     */
    private void scheduleAdsStart(Activity activity) {
        if (activity != null && this.config != null) {
            getActivityReference(activity).runDelayed(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    MaxMediation.INSTANCE.applyDeferredConfig(activity,
                            FAdsCore.this.getConfig().getDeferredConfig(),
                            FAdsCore.this.getConfig().getDeferredConfigFlag());
                    return Unit.INSTANCE;
                }
            }, this.config.getDeferredConfigDelay());
        }
    }

    /**
     * Both steps are needed: removing the listener stops consent re-checks, and stop ends the
     * manager's activity-bound work.
     */
    private void detachConsentListener(Activity activity) {
        ConsentManager consent = getConsentManager(activity);
        consent.removeListener(this.consentListener);
        consent.stop(activity);
    }

    /**
     * The callback reads interstitialAd when it fires, not when it is attached, so it acts on
     * whichever instance is current then. After a show it finishes that instance, rebuilds it
     * unless post-bid mediation is on (the post-bid instance is kept), and schedules the banner's
     * return.
     */
    private void listenInterstitialFinished() {
        FAdsInterstitial interstitial = this.interstitialAd;
        if (interstitial != null) {
            interstitial.setOnFinishedCallback("interstitial", interstitial.getPlacement(), new AdFinishedCallback() {
                @Override
                public void invoke() {
                    FAdsInterstitial current = FAdsCore.this.interstitialAd;
                    if (current != null) {
                        current.onShowFinished();
                        if (!FAdsCore.this.getFeatureFlags(FAdsCore.this.getConfig())
                                .isEnabled(Feature.MEDIATION_POST_BID_INTERSTITIAL)) {
                            FAdsCore.this.restartInterstitial();
                        }
                        FAdsCore.this.scheduleBannerReset();
                    }
                }
            });
        }
    }

    /**
     * The same as the interstitial version, except that the rewarded ad is always rebuilt after a
     * show.
     */
    private void listenRewardedFinished() {
        FAdsRewarded rewarded = this.rewardedAd;
        if (rewarded != null) {
            rewarded.setOnFinishedCallback("rewarded", rewarded.getPlacement(), new AdFinishedCallback() {
                @Override
                public void invoke() {
                    FAdsRewarded current = FAdsCore.this.rewardedAd;
                    if (current != null) {
                        current.onShowFinished();
                        FAdsCore.this.restartRewarded();
                        FAdsCore.this.scheduleBannerReset();
                    }
                }
            });
        }
    }

    /**
     * Built lazily with the first activity passed in; later calls return the same manager
     * whichever activity they pass.
     */
    private ConsentManager getConsentManager(Activity activity) {
        if (this.consentManager == null) {
            this.consentManager = ConsentManager.Companion.create(activity, getActivityReference(activity));
        }
        return this.consentManager;
    }

    /**
     * The listener is attached at creation; setListener later updates it on this manager as well.
     */
    private MaxAdManager getMaxAdManager(Activity activity) {
        if (this.maxAdManager == null) {
            this.maxAdManager = new MaxAdManager(getActivityReference(activity), getPlatformBridge(activity), this.config);
            this.maxAdManager.setListener(this.listener);
        }
        return this.maxAdManager;
    }

    /**
     * Synchronized so that callers holding this lock see a consistent reference to the final
     * config object.
     */
    private synchronized FAdsConfig getConfig() {
        return this.config;
    }

    private RewardedAdManager getRewardedAdManager(Activity activity) {
        if (this.rewardedAdManager == null) {
            this.rewardedAdManager = new RewardedAdManager(getActivityReference(activity), getPlatformBridge(activity), this.config);
            this.rewardedAdManager.setListener(this.listener);
        }
        return this.rewardedAdManager;
    }

    private FAdsCallback getAdsCallback() {
        if (this.adsCallback == null) {
            this.adsCallback = new FAdsCallbackImpl(getFeatureFlags(getConfig()));
        }
        return this.adsCallback;
    }

    private DelayController getDelayController() {
        if (this.delayController == null) {
            this.delayController = new DelayControllerImpl(this.config);
        }
        return this.delayController;
    }

    /**
     * Returns null unless the ad-unit cache or interstitial floor optimization is on. The list
     * goes to MAX initialize. Base units are added without an emptiness check, while extra-model
     * and segmentation units skip empty strings, so the list can contain empty entries and
     * duplicates.
     */
    private ArrayList collectAdUnitIds(Activity activity) {
        if (hasAdaptiveFloor()) {
            ArrayList<String> adUnitsForCache = new ArrayList<>();
            adUnitsForCache.add(this.config.getBannerAdUnit());
            adUnitsForCache.add(this.config.getInterstitialAdUnit());
            adUnitsForCache.add(this.config.getOtherAdUnit());
            adUnitsForCache.add(this.config.getAdditionalAdUnit());
            adUnitsForCache.add(this.config.getRewardedAdUnit());
            adUnitsForCache.add(this.config.getReserveAdUnit());
            if (this.config.getFullscreenAdUnits() != null) {
                // The fullscreen units are added in the order first, third, second.
                adUnitsForCache.add(this.config.getFullscreenAdUnits().getFirstAdUnit());
                adUnitsForCache.add(this.config.getFullscreenAdUnits().getThirdAdUnit());
                adUnitsForCache.add(this.config.getFullscreenAdUnits().getSecondAdUnit());
            }
            if (this.config.getExtraAdUnitConfig() != null) {
                adUnitsForCache.add(this.config.getExtraAdUnitConfig().getAdUnit());
            }
            if (getFeatureFlags(this.config).isEnabled(Feature.BANNER_EXTRA_WF)) {
                addBannerAdUnitIds(adUnitsForCache);
            }
            if (hasAdunitSegmentation()) {
                addSegmentationIds(adUnitsForCache);
            }
            if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_BANNER_CASCADE_FLOOR) && this.config.getBannerCascadeFloors() != null) {
                for (BannerCascadeFloor floor : this.config.getBannerCascadeFloors().getFloors()) {
                    adUnitsForCache.add(floor.getAdUnit());
                }
            }
            if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_REWARDED_CASCADE_WF) && this.config.getRewardedCascade() != null) {
                for (CascadeAdUnit cascadeAdUnit : this.config.getRewardedCascade().getAdUnits()) {
                    adUnitsForCache.add(cascadeAdUnit.getAdUnit());
                }
            }
            if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_INTERSTITIAL_SEGMENTATION_BY_ECMP)) {
                // The ECPM segmentation helper contributes its own unit list, which can repeat
                // units already added above.
                adUnitsForCache.addAll(getSegmentationHelper(activity).getAdUnits());
            }
            if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_INTERSTITIAL_CASCADE_WF) && this.config.getInterstitialCascade() != null) {
                for (CascadeAdUnit cascadeAdUnit : this.config.getInterstitialCascade().getAdUnits()) {
                    adUnitsForCache.add(cascadeAdUnit.getAdUnit());
                }
            }
            if (getFeatureFlags(getConfig()).isEnabled(Feature.BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION)
                    && this.config.getBannerManualDelays() != null
                    && this.config.getBannerManualDelays().getAdUnitRotation() != null) {
                for (BannerRotationAdUnit rotationAdUnit : this.config.getBannerManualDelays().getAdUnitRotation().getAdUnits()) {
                    adUnitsForCache.add(rotationAdUnit.getAdUnit());
                }
            }
            return adUnitsForCache;
        }
        return null;
    }

    /**
     * Prepares and starts every enabled format once the SDK is ready. It registers consent and
     * state helpers and creates the mediator first, so the three managers exist before any ad
     * object asks for them.
     */
    private void startSdk(Activity activity) {
        boolean consentCcpa = false;
        if (!this.enabled) {
            FAdsLogger.logger.log("FAds disabled");
            return;
        }
        if (activity == null) {
            FAdsLogger.logger.log("FAds inititlaization error: activity is null");
            return;
        }
        registerConsentHelper(activity);
        registerHelper(activity);
        // Created here for its side effect: the rewarded, interstitial and MAX managers are built
        // and get the current listener.
        getAdsMediator(activity);
        FAdsConfig currentConfig = this.config;
        // CCPA applies if either config or the stored ccpa_apply preference says so; for example,
        // config false with the preference true gives true.
        if (currentConfig.isCcpaApplied() || FAdsUtils.getBoolean(activity, "ccpa_apply")) {
            consentCcpa = true;
        }
        currentConfig.setCcpaApplied(consentCcpa);
        FAdsMediationSetup.apply(activity, this.config);
        LogSettings.INSTANCE.apply(getConfig().getLogSettings(), getConfig().isLogEnabled());
        MaxMediation.INSTANCE.applyMediationSettings(activity, this.config.getMediationSettings());
        FAdsConfig sessionConfig = this.config;
        AdsSession.Companion.start(activity, sessionConfig, getFeatureFlags(sessionConfig));
        initBannerIfEnabled(activity);
        // Replays a showBanner call made before initialization, using the stored placements.
        showBannerIfNeed(activity, this.bannerPlacement, this.bannerSubPlacement);
        if (this.interstitialEnabled) {
            loadInterstitialIfNeeded(activity);
        }
        if (this.rewardedEnabled) {
            // loadRewardedFromInit skips the load when an existing rewarded ad is already loading
            // or loaded.
            startRewardedInit(activity, () -> loadRewardedFromInit());
        }
    }

    /**
     * Wraps the default factory in a caching layer once, and every tracker and loader shares that
     * wrapper.
     */
    private RequestFactory getRequestFactory() {
        if (this.adsRequestFactory == null) {
            this.adsRequestFactory = new CachedRequestFactory(new DefaultRequestFactory());
        }
        return this.adsRequestFactory;
    }

    private boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Returns true when ECPM segmentation is on and either floor optimization is off or the
     * segmentation helper has a floor config. For example, with both flags on and no floor config
     * it returns false, so loadInterstitial falls through to the floor branch.
     */
    private boolean isInterstitialSegmentationEnabled() {
        FeatureFlags flags = getFeatureFlags(getConfig());
        return flags.isEnabled(Feature.IS_INTERSTITIAL_SEGMENTATION_BY_ECMP)
                && (!flags.isEnabled(Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION)
                || getSegmentationHelper(getCurrentActivity()).getFloorConfig() != null);
    }

    /**
     * Compares canonical class names, which are null for anonymous and local classes, so such
     * activities never match.
     */
    private boolean isSameActivityName(Activity activity) {
        String newName = activity != null ? activity.getClass().getCanonicalName() : "";
        return newName != null && getCurrentActivity() != null && newName.equals(getCurrentActivity().getClass().getCanonicalName());
    }

    private boolean isInterstitialShowing() {
        FAdsInterstitial interstitial = this.interstitialAd;
        if (interstitial == null) {
            return false;
        }
        return interstitial.isShowing();
    }

    /**
     * Full teardown. Each group of steps has its own try so a failure in one does not skip the
     * rest. The interstitial is blocked from loading before it is destroyed so no new request
     * starts during teardown.
     */
    public void destroyAds(Activity activity) {
        try {
            FAdsInterstitial interstitial = this.interstitialAd;
            if (interstitial != null) {
                interstitial.setCanLoad(false);
                this.interstitialAd.destroy();
            }
            this.interstitialAd = null;
        } catch (Exception e) {
            FAdsLogger.logger.log("onDestroy error: %s ", e.getLocalizedMessage());
        }
        try {
            BannerAd bannerAd = this.bannerView;
            if (bannerAd != null) {
                bannerAd.destroy();
            }
            this.bannerView = null;
        } catch (Exception e) {
            FAdsLogger.logger.log("onDestroy error: %s ", e.getLocalizedMessage());
        }
        removeBannerContainer();
        this.bannerContainer = null;
        this.lastActivity = null;
        try {
            if (this.lifecycleCallbacks != null) {
                // Unregisters through the given activity's Application, which is also where
                // registerLifecycleCallbacks registered the same object.
                activity.getApplication().unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
                this.lifecycleCallbacks = null;
            }
        } catch (Exception e) {
            FAdsLogger.logger.log("onDestroy error: %s ", e.getLocalizedMessage());
        }
        // Clears the listener on all remaining ad objects and managers before the manager fields
        // are dropped, so those managers also stop calling the old listener.
        setListener(null);
        FAdsCallbacks.setCallback(null);
        this.platformBridge = null;
        this.rewardedAdManager = null;
        this.interstitialAdManager = null;
        this.maxAdManager = null;
        ActivityRunner runner = this.activityReference;
        if (runner != null) {
            // Cancelling the runner drops pending delayed work, such as the deferred config apply
            // or a delayed format start.
            runner.cancel();
        }
        this.activityReference = null;
        AdsRegistry.getInstance().clear();
        // After this, the state methods return UNAVAILABLE and the init and show methods return
        // early until the SDK initializes again.
        this.initialized = false;
        FAdsConnection.reset();
        // Cleared so the next getFeatureFlags call builds flags from the config as it is then.
        this.featureFlags = null;
        this.interstitialLoader = null;
        EventReporter.reset();
        this.destroyed = true;
        AdsState.INSTANCE.clear();
        FAdsLogger.logger.log("FAds destroyed");
    }

    /**
     * The rewarded ad takes the resumed activity even when the module is disabled. Banner
     * visibility is then restored from bannerShown, and both fullscreen ads may load only if
     * checkConnectionAvailable allows it.
     */
    public void resumeAds(Activity activity) {
        FAdsRewarded rewarded = this.rewardedAd;
        if (rewarded != null) {
            rewarded.setActivity(activity);
        }
        if (this.enabled) {
            BannerAd bannerAd = this.bannerView;
            if (bannerAd != null) {
                bannerAd.setShowRequested(this.bannerShown);
                showBannerIfNeed(activity, this.bannerPlacement, this.bannerSubPlacement);
            }
            FAdsInterstitial interstitial = this.interstitialAd;
            if (interstitial != null) {
                interstitial.setCanLoad(checkConnectionAvailable(true));
                this.interstitialAd.resume();
            }
            FAdsRewarded currentRewarded = this.rewardedAd;
            if (currentRewarded != null) {
                currentRewarded.setCanLoad(checkConnectionAvailable(true));
                this.rewardedAd.resume();
            }
        }
    }

    /**
     * The config flag only ever turns on here: with config already true, passing false disables
     * the logger, but applyLogLevel still sees true and keeps network debug logging on.
     */
    public final void setLogEnabled(boolean logEnabled) {
        FAdsConfig currentConfig = this.config;
        currentConfig.setLogEnabled(logEnabled || currentConfig.isLogEnabled());
        FAdsLogger.logger.setEnabled(logEnabled);
        applyLogLevel();
    }

    public boolean isDestroyed() {
        return this.destroyed;
    }

    public boolean isModuleInitialized() {
        return this.initialized;
    }

    /**
     * hideBanner also clears bannerShown, so disabling the banner forgets any earlier show
     * request.
     */
    private void bannerUnsubscribeInternal() {
        try {
            hideBanner();
            removeBannerContainer();
            BannerAd bannerAd = this.bannerView;
            if (bannerAd != null) {
                bannerAd.destroy();
            }
            this.bannerView = null;
            this.bannerContainer = null;
            FAdsLogger.logger.log("bannerUnsubscribe ");
        } catch (Exception e) {
            FAdsLogger.logger.log("bannerUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    /**
     * The interstitial is not blocked from loading before destroy here, unlike in destroyAds.
     */
    private void interstitialUnsubscribeInternal() {
        try {
            FAdsInterstitial interstitial = this.interstitialAd;
            if (interstitial != null) {
                interstitial.destroy();
            }
            this.interstitialAd = null;
            FAdsLogger.logger.log("interstitialUnsubscribe ");
        } catch (Exception e) {
            FAdsLogger.logger.log("interstitialUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    /**
     * canLoad is cleared before destroy so the instance cannot start another load while it is
     * being torn down.
     */
    private void rewardedUnsubscribeInternal() {
        try {
            FAdsRewarded rewarded = this.rewardedAd;
            if (rewarded != null) {
                rewarded.setCanLoad(false);
                this.rewardedAd.destroy();
            }
            this.rewardedAd = null;
            FAdsLogger.logger.log("rewardedUnsubscribe ");
        } catch (Exception e) {
            FAdsLogger.logger.log("rewardedUnsubscribe %s ", e.getLocalizedMessage());
        }
    }

    // Hides the banner while a fullscreen ad is on screen and tries to bring it back later.
    private void scheduleBannerReset() {
        // Runs only while the banner is enabled. The banner is paused and its container hidden at
        // once, and 3500 ms later the state is checked again.
        if (this.bannerEnabled) {
            BannerAd bannerAd = this.bannerView;
            if (bannerAd != null) {
                bannerAd.setCustomPauseMode(true);
                this.bannerView.setContainerVisibility(View.GONE);
            }
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the app is in the foreground and no fullscreen ad is showing, the banner
                    // is unpaused and shown only when the caller still wants it; if a fullscreen
                    // ad is still up, the banner is only unpaused and its container stays hidden.
                    if (FAdsCore.this.bannerEnabled && FAdsCore.this.bannerView != null && AppVisibility.isForeground()
                            && !FAdsCore.this.isInterstitialShowing() && !FAdsCore.this.isRewardedShowing()) {
                        FAdsCore.this.bannerView.setCustomPauseMode(false);
                        if (FAdsCore.this.bannerShown) {
                            FAdsCore.this.bannerView.setContainerVisibility(View.VISIBLE);
                        }
                    } else if (FAdsCore.this.bannerEnabled && FAdsCore.this.bannerView != null && AppVisibility.isForeground()) {
                        FAdsCore.this.bannerView.setCustomPauseMode(false);
                        FAdsLogger.logger.log("banner reset custom pause mode ");
                    } else {
                        FAdsLogger.logger.log("banner can't reset custom pause mode ");
                    }
                }
            }, 3500L);
        }
    }

    /**
     * Runs as the banner's size-check callback. When the pending size differs by more than 2 dp
     * from the stored size, it adopts the pending size and resizes the container on the UI thread.
     * For example, 320x50 to 360x50 resizes; 320x50 to 321x50 does not.
     */
    private void onContainerSizeChanged() {
        if (this.config.getPendingBannerSize() != null) {
            BannerSize adSizeOld = getConfig().getBannerSize();
            if (isAdaptiveSizeChanged(adSizeOld, this.config.getPendingBannerSize())) {
                getConfig().setBannerSize(this.config.getPendingBannerSize());
                // adSizeOld is captured before setBannerSize replaces it, so the log in
                // applyContainerSize can show the old dimensions.
                getActivityReference(getCurrentActivity()).runOnUiThread(() -> applyContainerSize(adSizeOld));
            } else {
                FAdsLogger.logger.log("Banner_portrait_landscape, isContainerSizeChanged false.");
            }
        }
    }

    /**
     * Collects the banner, interstitial and rewarded segmentation units, skipping empty strings;
     * the raw lists are cast to SegmentedAdUnit lists to iterate.
     */
    private void addSegmentationIds(ArrayList list) {
        AdUnitSegmentation segmentation = this.config.getAdUnitSegmentation();
        CopyOnWriteArrayList bannerUnits = segmentation.getBannerAdUnits();
        if (bannerUnits != null && !bannerUnits.isEmpty()) {
            for (SegmentedAdUnit adUnit : (CopyOnWriteArrayList<SegmentedAdUnit>) bannerUnits) {
                if (!adUnit.getAdUnit().isEmpty()) {
                    list.add(adUnit.getAdUnit());
                }
            }
        }
        CopyOnWriteArrayList interstitialUnits = segmentation.getInterstitialAdUnits();
        if (interstitialUnits != null && !interstitialUnits.isEmpty()) {
            for (SegmentedAdUnit adUnit : (CopyOnWriteArrayList<SegmentedAdUnit>) interstitialUnits) {
                if (!adUnit.getAdUnit().isEmpty()) {
                    list.add(adUnit.getAdUnit());
                }
            }
        }
        CopyOnWriteArrayList rewardedUnits = segmentation.getRewardedAdUnits();
        if (rewardedUnits != null && !rewardedUnits.isEmpty()) {
            for (SegmentedAdUnit adUnit : (CopyOnWriteArrayList<SegmentedAdUnit>) rewardedUnits) {
                if (!adUnit.getAdUnit().isEmpty()) {
                    list.add(adUnit.getAdUnit());
                }
            }
        }
    }

    /**
     * Either setting makes collectAdUnitIds build a unit list for MAX initialization.
     */
    private boolean hasAdaptiveFloor() {
        return this.config.isAdUnitCacheEnabled() || getFeatureFlags(this.config).isEnabled(Feature.IS_INTERSTITIAL_FLOOR_OPTIMIZATION);
    }

    /**
     * Any one of the three per-format segmentation flags is enough.
     */
    private boolean hasAdunitSegmentation() {
        return getFeatureFlags(this.config).isEnabled(Feature.SEGMENTATION_BY_ADUNIT_BANNER)
                || getFeatureFlags(this.config).isEnabled(Feature.SEGMENTATION_BY_ADUNIT_INTERSTITIAL)
                || getFeatureFlags(this.config).isEnabled(Feature.SEGMENTATION_BY_ADUNIT_REWARDED);
    }

    /**
     * Built once with the first activity's screen helper; the aggregator and the tracker share
     * that helper and the cached request factory.
     */
    private AdEventTracker getAdEventTracker(Activity activity) {
        if (this.adEventTracker == null) {
            FAdsScreenHelper uiHelper = new FAdsScreenHelper(activity);
            AdEventAggregator eventAggregator = new AdEventAggregator(getConfig(), getFeatureFlags(getConfig()), uiHelper, getRequestFactory());
            this.adEventTracker = new AdEventTracker(eventAggregator, getConfig(), getFeatureFlags(getConfig()),
                    getActivityReference(activity), uiHelper, getRequestFactory());
        }
        return this.adEventTracker;
    }

    private BannerLoader getBannerLoader(Activity activity) {
        if (this.bannerLoader == null) {
            // The listener is captured at creation; setListener does not update this loader.
            this.bannerLoader = new BannerLoaderImpl(getFeatureFlags(getConfig()), getConfig(), getPlatformBridge(activity), this.listener);
        }
        return this.bannerLoader;
    }

    private InterstitialLoader getInterstitialLoader() {
        if (this.interstitialLoader == null) {
            // Shares the RewardedSettings instance with RewardedDelayHelper, so
            // updateRewardedSettings reaches both.
            this.interstitialLoader = new InterstitialLoaderImpl(getRewardedSettings(), this.config);
        }
        return this.interstitialLoader;
    }

    private RewardedLoader getRewardedLoader(Activity activity) {
        if (this.rewardedLoader == null) {
            // Runs the delayed format starts, each tagged "interstitial", "rewarded" or "banner".
            this.rewardedLoader = new RewardedLoader(getActivityReference(activity), getRequestFactory());
        }
        return this.rewardedLoader;
    }

    private PlatformBridge getPlatformBridge(Activity activity) {
        if (this.platformBridge == null) {
            // Built from the first activity passed in and dropped by destroyAds.
            this.platformBridge = new ActivityPlatformBridge(activity);
        }
        return this.platformBridge;
    }

    /**
     * Later activities are ignored until destroyAds clears the field, so delayed and UI-thread
     * work stays tied to the first activity.
     */
    private ActivityRunner getActivityReference(Activity activity) {
        if (this.activityReference == null) {
            this.activityReference = new WeakActivityRunner(new WeakReference<>(activity));
        }
        return this.activityReference;
    }

    private InterstitialAdManager getInterstitialAdManager(Activity activity) {
        if (this.interstitialAdManager == null) {
            this.interstitialAdManager = new InterstitialAdManager(getActivityReference(activity), getPlatformBridge(activity), this.config);
            this.interstitialAdManager.setListener(this.listener);
        }
        return this.interstitialAdManager;
    }

    /**
     * Reuses the current interstitial when possible by pushing the new config into it. Otherwise
     * it destroys the old instance and builds a new one, possibly after a delay. For example, with
     * the cascade flag on and a default instance present, needCreate stays true and
     * loadInterstitial rebuilds it.
     */
    private void loadInterstitialIfNeeded(Activity activity) {
        if (!isInitialized()) {
            FAdsLogger.logger.log("interstitial can't be init. module didn't init");
            return;
        }
        if (TextUtils.isEmpty(this.config.getInterstitialAdUnit())) {
            FAdsLogger.logger.log("interstitial can't be init. adUnit is empty");
            return;
        }
        boolean needCreate = true;
        FAdsInterstitial interstitial = this.interstitialAd;
        if (interstitial != null) {
            boolean cascadeEnabled = getFeatureFlags(getConfig()).isEnabled(Feature.IS_INTERSTITIAL_CASCADE_WF);
            FAdsInterstitial current = this.interstitialAd;
            // An existing interstitial is reused unless the cascade waterfall needs a cascade instance.
            if (!cascadeEnabled || current instanceof FAdsCascadeInterstitial) {
                current.updateConfig(this.config);
                needCreate = false;
            }
        }
        // Runs before the reuse early return, so segmentation state is also reset on a plain
        // config refresh.
        if (!getFeatureFlags(getConfig()).isEnabled(Feature.IS_INTERSTITIAL_SEGMENTATION_BY_ECMP)) {
            getSegmentationHelper(activity).reset();
        }
        if (!needCreate) {
            return;
        }
        // Clears any instance that failed the reuse check before a replacement is built.
        interstitialUnsubscribeInternal();
        FAdsAction initAction = () -> initInterstitial(activity);
        if (getFeatureFlags(getConfig()).isEnabled(Feature.DELAY_START_AFTER_INITIALIZATION_INTERSTITIAL)) {
            // The delayed path goes through RewardedLoader.runDelayed under the "interstitial" tag
            // with the configured start delay.
            getRewardedLoader(activity).runDelayed(() -> runInterstitialInit(initAction), this.config.getInterstitialStartDelay(), "interstitial");
        } else {
            initAction.invoke();
        }
    }

    /**
     * Matches the simple class name, so any activity whose name contains MaxDebugger is excluded
     * from lifecycle handling.
     */
    private boolean isMaxDebuggerActivity(Activity activity) {
        return activity.getClass().getSimpleName().contains("MaxDebugger");
    }

    /**
     * Uses the binary class name, unlike isSameActivityName, so anonymous and local activity
     * classes can also match here.
     */
    private boolean isSameActivityClass(Activity activity) {
        if (activity != null && getCurrentActivity() != null) {
            return activity.getClass().getName().equals(getCurrentActivity().getClass().getName());
        }
        return false;
    }

    /**
     * Forwards the new listener, which may be null, to every existing ad object and manager;
     * objects created later receive it at construction.
     */
    public final synchronized void setListener(FAdsApplovinMaxListener listener) {
        this.listener = listener;
        FAdsInterstitial interstitial = this.interstitialAd;
        if (interstitial != null) {
            interstitial.setListener(listener);
        }
        BannerAd bannerAd = this.bannerView;
        if (bannerAd != null) {
            bannerAd.setListener(listener);
        }
        FAdsRewarded rewarded = this.rewardedAd;
        if (rewarded != null) {
            rewarded.setListener(listener);
        }
        AdManager rewardedManager = this.rewardedAdManager;
        if (rewardedManager != null) {
            rewardedManager.setListener(listener);
        }
        AdManager interstitialManager = this.interstitialAdManager;
        if (interstitialManager != null) {
            interstitialManager.setListener(listener);
        }
        AdManager maxManager = this.maxAdManager;
        if (maxManager != null) {
            maxManager.setListener(listener);
        }
    }

    /**
     * Called directly or after the configured banner start delay; if the banner was torn down in
     * the meantime, it only logs.
     */
    private void startBanner() {
        BannerAd bannerAd = this.bannerView;
        if (bannerAd != null) {
            bannerAd.start();
        } else {
            FAdsLogger.logger.log("banner, FAdsFunctionalInterfaces error: null");
        }
    }

    /**
     * The banner is adaptive only when both adaptive flags are on. With no stored size it computes
     * and stores one; otherwise it asks MAX for a pending size using only the config flag. It
     * returns the stored banner height in dp.
     */
    private int updateBannerSize(Activity activity) {
        BannerAd bannerAd = this.bannerView;
        boolean wasAdaptive = bannerAd != null && bannerAd.isAdaptive();
        FeatureFlags flags = getFeatureFlags(getConfig());
        Feature adaptiveFeature = Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG;
        boolean adaptive = flags.isEnabled(adaptiveFeature) && flags.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);
        BannerSize currentSize = getConfig().getBannerSize();
        if (currentSize == null) {
            calculateBannerSize(activity, adaptive);
        } else {
            this.config.setPendingBannerSize(MaxMediation.INSTANCE.getBannerSize(activity, isTablet(activity),
                    getFeatureFlags(getConfig()).isEnabled(adaptiveFeature)));
        }
        this.config.setOrientation(FAdsUtils.getOrientation(activity));
        // A pending size more than 2 dp smaller triggers a size refresh on the UI thread; a larger
        // pending size does not.
        if (this.bannerView != null && this.config.getPendingBannerSize() != null
                && isBannerShrunk(currentSize, this.config.getPendingBannerSize())) {
            getActivityReference(activity).runOnUiThread(() -> refreshBannerSize());
        }
        // When the adaptive state differs from the existing banner, the pending size is adopted
        // and the banner rebuilt. With no banner, wasAdaptive is false, so turning adaptive on
        // also takes this path.
        if (wasAdaptive != adaptive) {
            getConfig().setBannerSize(this.config.getPendingBannerSize() == null ? getConfig().getBannerSize() : this.config.getPendingBannerSize());
            applyAdaptiveBanner(activity);
        }
        return getConfig().getBannerSize().getHeightDp();
    }

    /**
     * Passes false, while registerHelperOnInit passes true for the first call made from init.
     */
    private void registerHelper(Activity activity) {
        if (activity != null) {
            FAdsUtils.refreshState(activity, getActivityReference(activity), false);
        }
    }

    /**
     * True if MAX reports a tablet or tabletMode is explicitly TRUE; a null tabletMode counts as
     * false.
     */
    public final boolean isTablet(Activity activity) {
        if (!MaxMediation.INSTANCE.isTablet(activity)) {
            Boolean tablet = this.tabletMode;
            if (tablet == null || !tablet) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing while rewarded is disabled or not yet created.
     */
    private void loadRewarded() {
        if (this.rewardedEnabled && this.rewardedAd != null) {
            FAdsLogger.logger.log("rewarded load called");
            this.rewardedAd.load();
        }
    }

    /**
     * Sets canLoad from live connectivity only for a rewarded ad that is neither loaded nor
     * showing. Calling getRewardedState can set autoShowPending as a side effect.
     */
    private void checkRewardedConnection() {
        if (getFeatureFlags(getConfig()).isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START) && this.rewardedAd != null
                && (getRewardedState() != ReadyState.READY_STATE_LOADED && getRewardedState() != ReadyState.READY_STATE_SOMETHING_PRESENTED)) {
            this.rewardedAd.setCanLoad(FAdsConnection.isConnected());
        }
    }

    /**
     * Built once with the listener current at that moment, and shared by the banner container and
     * every banner implementation.
     */
    private BannerViewClickHandlerUseCase getBannerClickHandler(FAdsConfig adsConfig) {
        if (this.bannerClickHandler == null) {
            this.bannerClickHandler = new BannerViewClickHandlerUseCaseImpl(this.listener, getFeatureFlags(adsConfig), adsConfig);
        }
        return this.bannerClickHandler;
    }

    /**
     * Combines the rewarded, interstitial and MAX managers into one mediator. The listener is
     * bound at creation through withListener, and setListener does not update the mediator.
     */
    private AdsMediator getAdsMediator(Activity activity) {
        if (this.adsMediator == null) {
            AdManager[] managers = {getRewardedAdManager(activity), getInterstitialAdManager(activity), getMaxAdManager(activity)};
            this.adsMediator = new CompositeAdsMediator(managers).withListener(this.listener);
        }
        return this.adsMediator;
    }

    /**
     * Needs initialization and a banner ad unit. It creates and tags the container once, attaches
     * it, then either builds a banner or updates the existing one, sets up click blocking, and
     * starts it, possibly after a delay.
     */
    private void initBanner(Activity activity) {
        if (!isInitialized()) {
            FAdsLogger.logger.log("banner can't be init. module didn't init");
            return;
        }
        if (this.config.getBannerAdUnit().isEmpty()) {
            FAdsLogger.logger.log("banner can't be init. adUnit is empty");
            return;
        }
        FAdsLogger.logger.log("banner init called");
        if (this.bannerContainer == null) {
            FAdsLogger.logger.log("create layout");
            // The tag lets the container be found in the view hierarchy; the background, click and
            // expanded use cases are attached before any banner is added.
            this.bannerContainer = new FAdsCustomBannerViewGroup(activity);
            this.bannerContainer.setTag("main_banner_container");
            this.bannerContainer.setUpFAdsBackgroundTimeTrackingUseCase(getBackgroundTimeTracking(this.config));
            this.bannerContainer.setUpFAdsBannerViewClickHandlerUseCase(getBannerClickHandler(this.config));
            this.bannerContainer.setUpExpandedUseCase(getExpandedUseCase());
        }
        addBannerContainer(activity);
        BannerAd bannerAd = this.bannerView;
        if (bannerAd == null) {
            FAdsLogger.logger.log("create banner");
            // Any views left from a previous banner are cleared so the new implementation starts
            // with an empty container.
            this.bannerContainer.removeAllViews();
            // Implementation priority: cascade floor, extra waterfall, two-view timer, single-view
            // timer, then the default.
            if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
                this.bannerView = new CascadeFloorBannerAd(activity, this.bannerContainer, this.config, getAdsMediator(activity),
                        getActivityReference(activity), getAdsCallback(), getInterstitialLoader(), getFeatureFlags(this.config),
                        getDelayHelper(this.config), getBackgroundTimeTracking(this.config), getExpandedUseCase(), getRewardedDelayHelper(),
                        getAdEventTracker(activity), getRewardedShowHelper(), getBannerClickHandler(getConfig()));
            } else if (getFeatureFlags(getConfig()).isEnabled(Feature.BANNER_EXTRA_WF)) {
                this.bannerView = new ExtraWaterfallBannerAd(activity, this.bannerContainer, this.config, getAdsMediator(activity),
                        getActivityReference(activity), getAdsCallback(), getInterstitialLoader(), getFeatureFlags(this.config),
                        getDelayHelper(this.config), getBackgroundTimeTracking(this.config), getExpandedUseCase(), getRewardedDelayHelper(),
                        getAdEventTracker(activity), getRewardedShowHelper(), getBannerClickHandler(getConfig()));
            } else if (getFeatureFlags(getConfig()).isEnabled(Feature.BANNER_TWO_VIEWS_TIMER_REFRESH)) {
                this.bannerView = new TwoViewsBannerAd(activity, this.bannerContainer, this.config, getAdsMediator(activity),
                        getActivityReference(activity), getAdsCallback(), getInterstitialLoader(), getFeatureFlags(this.config),
                        getDelayHelper(this.config), getBackgroundTimeTracking(this.config), getExpandedUseCase(), getRewardedDelayHelper(),
                        getAdEventTracker(activity), getRewardedShowHelper(), getBannerClickHandler(getConfig()));
            } else if (getFeatureFlags(getConfig()).isEnabled(Feature.BANNER_SINGLE_VIEW_TIMER_REFRESH)) {
                this.bannerView = new SingleViewBannerAd(activity, this.bannerContainer, this.config, getAdsMediator(activity),
                        getActivityReference(activity), getAdsCallback(), getInterstitialLoader(), getFeatureFlags(this.config),
                        getDelayHelper(this.config), getBackgroundTimeTracking(this.config), getExpandedUseCase(), getRewardedDelayHelper(),
                        getAdEventTracker(activity), getRewardedShowHelper(), getBannerClickHandler(getConfig()));
            } else {
                this.bannerView = new DefaultBannerAd(activity, this.bannerContainer, this.config, getAdsMediator(activity),
                        getActivityReference(activity), getAdsCallback(), getInterstitialLoader(), getFeatureFlags(this.config),
                        getDelayHelper(this.config), getBackgroundTimeTracking(this.config), getExpandedUseCase(), getRewardedDelayHelper(),
                        getAdEventTracker(activity), getRewardedShowHelper(), getBannerClickHandler(getConfig()));
            }
            this.bannerView.setListener(this.listener);
            this.bannerView.setEnabled(this.bannerEnabled);
            // Each banner size check goes to onContainerSizeChanged, which may resize the
            // container.
            this.bannerView.setOnSizeCheck(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    FAdsCore.this.onContainerSizeChanged();
                    return Unit.INSTANCE;
                }
            });
        } else {
            bannerAd.setListener(this.listener);
            this.bannerView.setEnabled(this.bannerEnabled);
            // TRUE means the extra models changed and forces a rebuild; null is handled later by
            // needRecreateForExtraModel.
            Boolean extraModelsChanged = this.bannerView.checkExtraModels(getConfig().getBannerExtraModels());
            if (extraModelsChanged != null && extraModelsChanged) {
                FAdsLogger.logger.log("recreate the banner in case new Banner Extra Model");
                recreateBanner(activity);
            } else {
                BannerManualDelaysModel newModel = getConfig().getBannerManualDelays();
                BannerManualDelaysModel currentModel = this.bannerView.getManualDelaysModel();
                // Compared by reference. For example, a new model with rotation on against none
                // before gives rotationChanged true and a rebuild; two different objects with the
                // same settings fall through to the ad-unit check.
                if (newModel != currentModel) {
                    boolean rotationChanged = (newModel != null && newModel.isRotationEnabled())
                            != (currentModel != null && currentModel.isRotationEnabled());
                    boolean delaysChanged = (newModel != null && newModel.isDelaysEnabled())
                            != (currentModel != null && currentModel.isDelaysEnabled());
                    if (!rotationChanged && !delaysChanged) {
                        recreateBannerIfParamsChanged(activity, this.bannerView);
                    } else {
                        FAdsLogger.logger.log("recreate the banner in case new FAdsBannerManualDelaysModel");
                        recreateBanner(activity);
                    }
                } else {
                    recreateBannerIfParamsChanged(activity, this.bannerView);
                }
            }
        }
        // Click-blocking settings are reapplied on every init, so flag changes reach an existing
        // banner too.
        setupClickBlocking(this.bannerView);
        FAdsAction startAction = () -> startBanner();
        if (getFeatureFlags(getConfig()).isEnabled(Feature.DELAY_START_AFTER_INITIALIZATION_BANNER)) {
            // The delayed path uses the "banner" tag and the configured banner start delay.
            getRewardedLoader(activity).runDelayed(() -> runBannerStart(startAction), this.config.getBannerStartDelay(), "banner");
        } else {
            startAction.invoke();
        }
    }

    /**
     * Updates the in-memory privacy store, tells MAX, and stores the choice under
     * fads_grant_consent, then refreshes helper state with the new consent.
     */
    public void grantConsent(Activity activity, boolean granted) {
        FAdsLogger.logger.log("FAds, grantConsent invoked, isConsentGranted: %s ", granted);
        if (granted) {
            this.privacyState.grantConsent();
            MaxMediation.INSTANCE.grantConsent(activity);
            FAdsUtils.putBoolean(activity, "fads_grant_consent", true);
        } else {
            this.privacyState.revokeConsent();
            MaxMediation.INSTANCE.revokeConsent(activity);
            FAdsUtils.putBoolean(activity, "fads_grant_consent", false);
        }
        registerHelper(activity);
    }

    /**
     * Builds the interstitial manager if needed, so it can be called before the interstitial ad
     * exists.
     */
    public double getInterstitialEcpm(Activity activity) {
        return getInterstitialAdManager(activity).getEcpm();
    }

    /**
     * Priority: extra waterfall, then cascade, then the default. canLoad is not set here;
     * createRewardedAndRun sets it after creation.
     */
    private void createRewarded(Activity activity) {
        if (getFeatureFlags(getConfig()).isEnabled(Feature.REWARDED_EXTRA_WF)) {
            FAdsLogger.logger.log("rewardedExtra init called");
            this.rewardedAd = new FAdsExtraWaterfallRewarded(activity, this.config, this.listener, getAdsMediator(activity),
                    getAdsCallback(), getInterstitialLoader(), getFeatureFlags(this.config), getDelayController(),
                    new AdPlacementHelper(activity, getFeatureFlags(getConfig()), getConfig()), getBackgroundTimeTracking(this.config),
                    getRewardedDelayHelper(), getRewardedShowHelper());
        } else if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_REWARDED_CASCADE_WF)) {
            FAdsLogger.logger.log("rewardedCascadeWF init called");
            this.rewardedAd = new FAdsCascadeRewarded(activity, this.config, this.listener, getAdsMediator(activity),
                    getAdsCallback(), getInterstitialLoader(), getFeatureFlags(this.config), getDelayController(),
                    new AdPlacementHelper(activity, getFeatureFlags(getConfig()), getConfig()), getBackgroundTimeTracking(this.config),
                    getRewardedDelayHelper(), getRewardedShowHelper());
        } else {
            FAdsLogger.logger.log("rewarded init called");
            this.rewardedAd = new FAdsDefaultRewarded(activity, this.config, this.listener, getAdsMediator(activity),
                    getAdsCallback(), getInterstitialLoader(), getFeatureFlags(this.config), getDelayController(),
                    new AdPlacementHelper(activity, getFeatureFlags(getConfig()), getConfig()), getBackgroundTimeTracking(this.config),
                    getRewardedDelayHelper(), getRewardedShowHelper());
        }
        // Each fallback is attached only when its flag is on at creation; changing the flag later
        // needs a new instance.
        if (getFeatureFlags(this.config).isEnabled(Feature.IS_SHOW_INTER_REWARDED_ON_FAIL)) {
            this.rewardedAd.setOnShowFailedCallback(() -> showInterstitialOnRewardedFail(activity));
        }
        if (getFeatureFlags(this.config).isEnabled(Feature.IS_AUTO_SHOW_REWARDED_ON_FAIL)) {
            this.rewardedAd.setOnAutoShowCallback(() -> autoShowRewardedOnFail());
        }
    }

    /**
     * Checks the state under the ad's own placement, so the placement-based delay gate applies,
     * and sets canLoad only for an ad that is not loaded or showing.
     */
    private void checkInterstitialConnection() {
        if (getFeatureFlags(getConfig()).isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)) {
            FAdsInterstitial interstitial = this.interstitialAd;
            if (interstitial != null) {
                int state = getInterstitialState(interstitial.getPlacement());
                if (state != ReadyState.READY_STATE_LOADED && state != ReadyState.READY_STATE_SOMETHING_PRESENTED) {
                    this.interstitialAd.setCanLoad(FAdsConnection.isConnected());
                }
            }
        }
    }

    private RewardedSettings getRewardedSettings() {
        if (this.rewardedSettings == null) {
            // One instance shared by the interstitial loader and the rewarded delay helper.
            this.rewardedSettings = new RewardedSettingsImpl();
        }
        return this.rewardedSettings;
    }

    private ExpandedUseCase getExpandedUseCase() {
        if (this.expandedUseCase == null) {
            // Built once and given to the banner container and every banner implementation.
            this.expandedUseCase = new ExpandedUseCaseImpl(getFeatureFlags(getConfig()), getConfig());
        }
        return this.expandedUseCase;
    }

    private RewardedDelayHelper getRewardedDelayHelper() {
        if (this.rewardedDelayHelper == null) {
            this.rewardedDelayHelper = new RewardedDelayHelperImpl(getFeatureFlags(getConfig()), getConfig(), getRewardedSettings());
        }
        return this.rewardedDelayHelper;
    }

    /**
     * The only call with true, used once from init before the config is loaded.
     */
    private void registerHelperOnInit(Activity activity) {
        if (activity != null) {
            FAdsUtils.refreshState(activity, getActivityReference(activity), true);
        }
    }

    /**
     * The stored ccpa_apply preference is only ever set to true here. For example, with the
     * preference true, calling with apply false still leaves config true; with a null activity,
     * config takes apply as given.
     */
    public void setCcpaApply(Activity activity, boolean apply) {
        boolean applied;
        if (activity != null) {
            applied = FAdsUtils.getBoolean(activity, "ccpa_apply");
            if (apply) {
                FAdsUtils.putBoolean(activity, "ccpa_apply", true);
            }
        } else {
            applied = false;
        }
        this.config.setCcpaApplied(apply || applied);
    }

    /**
     * Does nothing while the banner is disabled or no activity is available.
     */
    private void initBannerIfEnabled(Activity activity) {
        boolean bannerFlag = this.bannerEnabled;
        if (bannerFlag && activity != null) {
            FAdsLogger.logger.log("FAds initilization banner, flag bannerEnabled: %s", bannerFlag);
            initBanner(activity);
        }
    }

    /**
     * The container is dropped as well, so initBanner builds a new one at the current size before
     * the stored show request is replayed.
     */
    private void recreateBanner(Activity activity) {
        FAdsLogger.logger.log("recreateBannerInCaseFAdsParamsUpdated");
        removeBannerContainer();
        BannerAd bannerAd = this.bannerView;
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        this.bannerView = null;
        this.bannerContainer = null;
        initBanner(activity);
        showBannerIfNeed(activity, this.bannerPlacement, this.bannerSubPlacement);
    }

    /**
     * Called from init, startSdk and each activity creation; the listener is added with the given
     * activity each time.
     */
    private void registerConsentHelper(Activity activity) {
        ConsentManager consent = getConsentManager(activity);
        consent.addListener(activity, this.consentListener);
        consent.start(activity);
    }

    /**
     * The first config passed in is used; every caller passes this.config, and destroyAds clears
     * the field so the next call rebuilds the flags.
     */
    private synchronized FeatureFlags getFeatureFlags(FAdsConfig adsConfig) {
        if (this.featureFlags == null) {
            this.featureFlags = new ConfigFeatureFlags(adsConfig);
        }
        return this.featureFlags;
    }

    private FAdsEcpmSegmentation getSegmentationHelper(Activity activity) {
        if (this.segmentationHelper == null) {
            // Built with the first activity passed in; loadInterstitialIfNeeded resets it whenever
            // ECPM segmentation is off.
            this.segmentationHelper = new FAdsEcpmSegmentation(activity, getConfig());
        }
        return this.segmentationHelper;
    }

    private RewardedShowHelper getRewardedShowHelper() {
        if (this.rewardedShowHelper == null) {
            // The listener is captured at creation and not updated by setListener.
            this.rewardedShowHelper = new RewardedShowHelper(this.listener, getFeatureFlags(getConfig()));
        }
        return this.rewardedShowHelper;
    }

    private InterstitialGate getInterstitialGate() {
        if (this.interstitialGate == null) {
            this.interstitialGate = new InterstitialGate();
        }
        return this.interstitialGate;
    }

    // True when a loaded interstitial can be shown while no other fullscreen ad is on screen.
    private boolean canShowInterstitialInstead() {
        // Also requires a rewarded ad to exist, so it returns false when only the interstitial is
        // loaded.
        FAdsInterstitial interstitial = this.interstitialAd;
        return interstitial != null && this.rewardedAd != null && interstitial.isLoaded()
                && !this.interstitialAd.isShowing() && !this.rewardedAd.isShowing();
    }

    public boolean isDebugMode() {
        FAdsConfig currentConfig = this.config;
        // Reads the config log flag, which setLogEnabled can only turn on.
        return currentConfig != null && currentConfig.isLogEnabled();
    }

    /**
     * Posts through the main-looper handler, so onConfigLoaded runs on the main thread whichever
     * thread loadConfig calls back on.
     */
    private void postInitialized(Activity activity, String configTag, boolean fromDefaultConfig) {
        FAdsUtils.postOnHandler(getHandler(), () -> handleConfigLoaded(activity, configTag, fromDefaultConfig));
    }

    /**
     * Checks the banner, then the interstitial, then the rewarded ad, and falls back to the
     * activity passed to init.
     */
    private Activity getCurrentActivity() {
        BannerAd bannerAd = this.bannerView;
        if (bannerAd != null && bannerAd.getActivity() != null) {
            return this.bannerView.getActivity();
        }
        FAdsInterstitial interstitial = this.interstitialAd;
        if (interstitial != null && interstitial.getActivity() != null) {
            return this.interstitialAd.getActivity();
        }
        FAdsRewarded rewarded = this.rewardedAd;
        if (rewarded != null && rewarded.getActivity() != null) {
            return this.rewardedAd.getActivity();
        }
        return this.lastActivity;
    }

    /**
     * Creates missing pieces, re-attaches a detached container, and moves the container when the
     * banner belongs to a different activity before handing it the new activity and placements.
     */
    private void bannerShowInternal(Activity activity) {
        if (this.bannerView == null || this.bannerContainer == null) {
            initBanner(activity);
        }
        View container = this.bannerContainer;
        if (container != null && container.getParent() == null) {
            addBannerContainer(activity);
        }
        BannerAd bannerAd = this.bannerView;
        if (bannerAd != null) {
            // The container is removed from the old activity's view tree first, so it is never
            // attached to two activities.
            if (bannerAd.getActivity() != null && !this.bannerView.getActivity().equals(activity)) {
                removeBannerContainer();
                addBannerContainer(activity);
            }
            this.bannerView.setActivity(activity);
            this.bannerView.setPlacement(this.bannerPlacement);
            this.bannerView.setSubPlacement(this.bannerSubPlacement);
            tryToShowBannerAfterPause(this.bannerView);
        }
    }

    /**
     * Tells the host a fullscreen session ended when an activity of a different class stops, such
     * as the screen an ad runs in.
     */
    private void notifyFullscreenEnded(Activity activity) {
        if (!isSameActivityName(activity)) {
            FAdsListeners.dispatch(this.listener, target -> {
                ((FAdsApplovinMaxListener) target).FAdsEndedFullscreen();
            });
        }
    }

    /**
     * A null result from checkExtraModels forces a rebuild only while BANNER_EXTRA_WF is on.
     */
    private boolean needRecreateForExtraModel() {
        BannerAd bannerAd = this.bannerView;
        return bannerAd != null && bannerAd.checkExtraModels(getConfig().getBannerExtraModels()) == null
                && getFeatureFlags(getConfig()).isEnabled(Feature.BANNER_EXTRA_WF);
    }

    private void setBlockedNetwork(String network) {
        // Used as the banner's blocked-network callback; initBanner creates the container before
        // registering that callback.
        this.bannerContainer.setUpBlockedNetwork(network);
    }

    /**
     * Not a plain getter: it may compute or store sizes and resize or rebuild the banner through
     * updateBannerSize.
     */
    public int getBannerHeight(Activity activity) {
        return updateBannerSize(activity);
    }

    private boolean isRewardedShowing() {
        FAdsRewarded rewarded = this.rewardedAd;
        if (rewarded == null) {
            return false;
        }
        return rewarded.isShowing();
    }

    /**
     * Removes the container from whatever parent holds it; errors are logged so teardown carries
     * on.
     */
    private void removeBannerContainer() {
        try {
            View container = this.bannerContainer;
            if (container != null && container.getParent() != null) {
                ((ViewGroup) this.bannerContainer.getParent()).removeView(this.bannerContainer);
            }
        } catch (Exception e) {
            FAdsLogger.logger.log("banner removeFrameLayout error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Only a false-to-true change builds the rewarded ad; passing false always tears it down, even
     * when it was already disabled.
     */
    public void setRewardedEnabled(Activity activity, boolean rewardedEnabled) {
        if (!this.rewardedEnabled && rewardedEnabled) {
            this.rewardedEnabled = rewardedEnabled;
            startRewardedInit(activity, () -> loadRewarded());
        } else if (!rewardedEnabled) {
            this.rewardedEnabled = rewardedEnabled;
            rewardedUnsubscribeInternal();
        }
    }

    /**
     * Needs an existing banner as well as both adaptive flags.
     */
    public boolean isAdaptiveBanner() {
        boolean fromConfig = getFeatureFlags(getConfig()).isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        boolean fromUser = getFeatureFlags(getConfig()).isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);
        return this.bannerView != null && fromUser && fromConfig;
    }

    /**
     * Runs on the main thread after the config loads. It logs which unit type, banner before
     * interstitial before rewarded, is the first non-empty one, reports ad_initialized with its
     * source state, applies log levels, and starts MAX with the collected units.
     */
    private void onConfigLoaded(Activity activity, String configTag, boolean fromDefaultConfig) {
        getTransientHelper().init(activity.getApplicationContext());
        FAdsLogger.logger.log("FAds Module version: %s", "1.9.2");
        FAdsLogger.logger.log("FAdsApplovinMax version: %s", FAdsApplovinMax.FADS_VERSION);
        if (!this.config.getBannerAdUnit().isEmpty()) {
            FAdsLogger.logger.log("adUnit for banner was selected as init adUnit");
        } else if (!this.config.getInterstitialAdUnit().isEmpty()) {
            FAdsLogger.logger.log("adUnit for interstitial was selected as init adUnit");
        } else if (!this.config.getRewardedAdUnit().isEmpty()) {
            FAdsLogger.logger.log("adUnit for rewarded was selected as init adUnit");
        } else {
            FAdsLogger.logger.log("All adUnits are empty!!! ");
        }
        if (this.listener != null) {
            HashMap map = FAdsUtils.createInitEventParams(activity, configTag, this.config);
            // ok_cache marks the packaged default config; otherwise the state depends on whether
            // the download was partial.
            map.put("state", fromDefaultConfig ? "ok_cache"
                    : FAdsUtils.configPartiallyDownloaded.get() ? "part_downloaded" : "ok_downloaded");
            this.listener.FAdsEvent("ad_initialized", map, EventPriority.DEFAULT.getValue());
        } else {
            FAdsLogger.logger.log("Important error, listener is null.");
        }
        ConfigReporter.INSTANCE.report(this.config);
        try {
            applyLogLevel();
            // Before the first SDK init this is skipped, so MAX verbose logging is handled by the
            // isDebugMode value passed to initialize.
            if (this.initialized) {
                MaxMediation.INSTANCE.setVerboseLogging(activity, isDebugMode());
            }
        } catch (Exception e) {
            FAdsLogger.logger.log("setLogInternal error %s ", e.getLocalizedMessage());
        }
        startAdsSdk(activity, collectAdUnitIds(activity));
    }

    /**
     * Runs the startup check 3000 ms later, and only when StartupCheck says it is needed.
     */
    private void scheduleDelayedInit(Activity activity) {
        if (StartupCheck.isNeeded(activity)) {
            getActivityReference(activity).runDelayed(() -> runStartupCheck(activity), 3000L);
        }
    }

    private DelayHelper getDelayHelper(FAdsConfig adsConfig) {
        if (this.delayHelper == null) {
            this.delayHelper = new DelayHelperImpl(adsConfig);
        }
        return this.delayHelper;
    }

    /**
     * Static adapter that lets an FAdsAction run as the Function0 expected by runDelayed.
     */
    private static Unit runRewardedInit(FAdsAction action) {
        action.invoke();
        return Unit.INSTANCE;
    }

    /**
     * Only a false-to-true change starts a load; passing false always tears the interstitial down.
     */
    public void setInterstitialEnabled(Activity activity, boolean interstitialEnabled) {
        if (!this.interstitialEnabled && interstitialEnabled) {
            this.interstitialEnabled = interstitialEnabled;
            loadInterstitialIfNeeded(activity);
        } else if (!interstitialEnabled) {
            this.interstitialEnabled = interstitialEnabled;
            interstitialUnsubscribeInternal();
        }
    }

    private void handleConfigLoaded(Activity activity, String configTag, boolean fromDefaultConfig) {
        onConfigLoaded(activity, configTag, fromDefaultConfig);
    }

    /**
     * While the banner is paused, this only logs. Otherwise it forces the banner visible when it
     * does not need to be on screen or when cascade floors are on, then passes the caller's show
     * request on.
     */
    private void tryToShowBannerAfterPause(BannerAd bannerAd) {
        FAdsLogger.logger.log("tryToShowBannerAfterPause, isBannerPause: %s ", bannerAd.isPaused());
        if (!bannerAd.isPaused()) {
            Boolean possibleShow = Boolean.TRUE;
            FAdsLogger.logger.log("tryToShowBannerAfterPause isPossibleShowBanner: %s ", possibleShow);
            if (!bannerAd.isNeedOnScreen()) {
                FAdsLogger.logger.log("tryToShowBannerAfterPause isNeedOnScreen: %s ", Boolean.FALSE);
                bannerAd.setBannerVisibility(View.VISIBLE);
            } else if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_BANNER_CASCADE_FLOOR)) {
                bannerAd.setBannerVisibility(View.VISIBLE);
                FAdsLogger.logger.log("tryToShowBannerAfterPause in case IS_BANNER_CASCADE_FLOOR on, isNeedOnScreen: %s ", possibleShow);
            }
            bannerAd.setShowRequested(this.bannerShown);
        } else {
            FAdsLogger.logger.log("try to bannerShowInternal after pause ");
        }
    }

    /**
     * Created lazily on the main looper; used for posting config results and for the delayed
     * banner reset.
     */
    public Handler getHandler() {
        if (this.mainHandler == null) {
            this.mainHandler = new Handler(Looper.getMainLooper());
        }
        return this.mainHandler;
    }

    private static Unit runAfterPostBidInit(FAdsAction action) {
        action.invoke();
        return Unit.INSTANCE;
    }

    /**
     * The banner is paused while the fullscreen ads are only stopped from loading; resumeAds
     * restores canLoad through the connection check.
     */
    public void pauseAds() {
        BannerAd bannerAd = this.bannerView;
        if (bannerAd != null) {
            bannerAd.pause();
        }
        FAdsInterstitial interstitial = this.interstitialAd;
        if (interstitial != null) {
            interstitial.setCanLoad(false);
        }
        FAdsRewarded rewarded = this.rewardedAd;
        if (rewarded != null) {
            rewarded.setCanLoad(false);
        }
    }

    /**
     * Checks run in a fixed order and the first match wins: not ready, interstitial delay,
     * rewarded delays, then cache and showing state. The map is used only for logging.
     */
    public int getInterstitialState(String placement) {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        HashMap<String, String> map = new HashMap<>();
        if (!isInitialized()) {
            FAdsLogger.logger.log("interstitial can't be shown. module didn't init");
            return ReadyState.READY_STATE_UNAVAILABLE;
        }
        if (this.interstitialAd == null) {
            FAdsLogger.logger.log("interstitial can't be shown. interstitial didn't initialize");
            if (getCurrentActivity() != null) {
                map.put("connection", FAdsConnection.getConnectionType(getCurrentActivity(), false));
            }
            return ReadyState.READY_STATE_UNAVAILABLE;
        }
        if (!this.interstitialEnabled) {
            FAdsLogger.logger.log("interstitial can't be shown. module disabled");
            return ReadyState.READY_STATE_UNAVAILABLE;
        }
        if (this.config.getInterstitialAdUnit().isEmpty()) {
            FAdsLogger.logger.log("interstitial can't be show. adUnit is empty");
            return ReadyState.READY_STATE_UNAVAILABLE;
        }
        // Applies the per-placement interstitial delay using the current instance's last show time
        // and the configured delay mode.
        if (getInterstitialGate().shouldSkip(placement, this.interstitialAd.getPlacement(), elapsedRealtime,
                this.interstitialAd.getLastShowTime(), this.config.getInterstitialDelay(), !this.interstitialAd.isShowing(),
                this.config.getInterstitialDelayMode())) {
            map.put("time", "" + (elapsedRealtime - this.interstitialAd.getLastShowTime()) / 1000L);
            FAdsLogger.logger.log("interstitial skip by inter delay %s ", map);
            return ReadyState.READY_STATE_SKIPPED_BY_INTERSTITIAL_DELAY;
        }
        FAdsRewarded rewarded = this.rewardedAd;
        if (rewarded != null && !rewarded.isDelayPassed()) {
            map.put("time", "" + (elapsedRealtime - this.rewardedAd.getLastShowTime()) / 1000L);
            FAdsLogger.logger.log("interstitial skip by rewarded delay %s ", map);
            return ReadyState.READY_STATE_SKIPPED_BY_REWARDED_DELAY;
        }
        FAdsRewarded lastRewarded = this.rewardedAd;
        // Both sides are milliseconds from elapsedRealtime. For example, a rewarded shown 10000 ms
        // ago with a 30000 delay gives SKIPPED_BY_REWARDED_DELAY, logged as time 10.
        if (lastRewarded != null && elapsedRealtime - lastRewarded.getLastShowTime() < this.config.getRewardedToInterstitialDelay()) {
            map.put("time", "" + (elapsedRealtime - this.rewardedAd.getLastShowTime()) / 1000L);
            FAdsLogger.logger.log("interstitial skip by rewarded delay %s ", map);
            return ReadyState.READY_STATE_SKIPPED_BY_REWARDED_DELAY;
        }
        if (!this.interstitialAd.isLoaded() && !this.interstitialAd.isShowing()) {
            if (getCurrentActivity() != null) {
                map.put("connection", FAdsConnection.getConnectionType(getCurrentActivity(), false));
            }
            FAdsLogger.logger.log("interstitial state READY_STATE_NOT_CACHED");
            return ReadyState.READY_STATE_NOT_CACHED;
        }
        if (!this.interstitialAd.isLoaded() && this.interstitialAd.isShowing()) {
            FAdsLogger.logger.log("interstitial state READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.READY_STATE_SOMETHING_PRESENTED;
        }
        // A loaded interstitial is reported as blocked while the rewarded ad is on screen.
        if (this.rewardedEnabled && this.rewardedAd != null && this.interstitialAd.isLoaded() && this.rewardedAd.isShowing()) {
            FAdsLogger.logger.log("interstitial state, but rewarded READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.READY_STATE_SOMETHING_PRESENTED;
        }
        if (this.interstitialAd.isLoaded()) {
            FAdsLogger.logger.log("interstitial state READY_STATE_LOADED");
            return ReadyState.READY_STATE_LOADED;
        }
        return ReadyState.READY_STATE_NOT_CACHED;
    }

    /**
     * Changes only the banner view's visibility; the container and the loaded banner are kept.
     */
    private void hideBannerView() {
        BannerAd bannerAd = this.bannerView;
        if (bannerAd != null) {
            bannerAd.setBannerVisibility(View.GONE);
        }
    }

    /**
     * Runs on the UI thread from updateBannerSize when the pending size is smaller.
     */
    private Unit refreshBannerSize() {
        BannerAd bannerAd = this.bannerView;
        if (bannerAd != null) {
            bannerAd.refreshSize();
        }
        return Unit.INSTANCE;
    }

    /**
     * Only a false-to-true change builds the banner; passing false always tears it down and clears
     * bannerShown.
     */
    public void setBannerEnabled(Activity activity, boolean bannerEnabled) {
        if (!this.bannerEnabled && bannerEnabled) {
            this.bannerEnabled = bannerEnabled;
            initBanner(activity);
        } else if (!bannerEnabled) {
            this.bannerEnabled = bannerEnabled;
            bannerUnsubscribeInternal();
        }
    }

    private TransientHelper getTransientHelper() {
        if (this.transientHelper == null) {
            // Initialized with the application context in onConfigLoaded.
            this.transientHelper = new TransientHelper(this.listener, getFeatureFlags(getConfig()));
        }
        return this.transientHelper;
    }

    private void addBannerAdUnitIds(ArrayList list) {
        // Collects the non-empty units of every banner extra model for the unit list given to MAX
        // initialize.
        CopyOnWriteArrayList<BannerExtraModel> extraModels = this.config.getBannerExtraModels();
        if (extraModels != null) {
            for (BannerExtraModel model : extraModels) {
                if (!model.getAdUnit().isEmpty()) {
                    list.add(model.getAdUnit());
                }
            }
        }
    }

    private static Unit runInterstitialInit(FAdsAction action) {
        action.invoke();
        return Unit.INSTANCE;
    }

    /**
     * If getRewardedState set autoShowPending, this call consumes it and shows the interstitial
     * marked as shown for rewarded. Otherwise a loaded rewarded ad is shown only when no
     * fullscreen ad is on screen.
     */
    public void showRewarded(String placement, String subPlacement) {
        if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_AUTO_SHOW_INTER_REWARDED_NEEDED) && this.autoShowPending.get()) {
            this.autoShowPending.set(false);
            boolean canShowInterstitial = canShowInterstitialInstead();
            FAdsLogger.logger.log("rewardedShow, feature SHOW_INTER_WHEN_REWARDED_NEEDED is on. %s", canShowInterstitial);
            FAdsInterstitial interstitial = this.interstitialAd;
            if (interstitial != null) {
                interstitial.setShownForRewarded(true);
            }
            showInterstitial(placement, subPlacement);
        } else {
            FAdsRewarded rewarded = this.rewardedAd;
            if (rewarded != null && rewarded.isLoaded()) {
                this.rewardedAd.setPlacement(placement);
                this.rewardedAd.setSubPlacement(subPlacement);
                if (!this.rewardedAd.isShowing() && !isInterstitialShowing()) {
                    this.rewardedAd.setShowCalled(true);
                    // The banner reset and finished callback are set up before show, so they exist
                    // before the ad can finish.
                    scheduleBannerReset();
                    listenRewardedFinished();
                    this.rewardedAd.show(placement, subPlacement);
                } else {
                    FAdsLogger.logger.log("error: rewarded or interstitial show already called ");
                }
            }
        }
    }

    /**
     * markStarted runs only before the first successful initialization; the MaxInitListener built
     * here later calls initSdk with this activity.
     */
    private void startAdsSdk(Activity activity, List adUnitIds) {
        this.mediationInProgress = true;
        if (!this.initialized) {
            getRewardedLoader(activity).markStarted();
        }
        MaxMediation.INSTANCE.initialize(activity, this.listener, new MaxInitListener(this, activity),
                this.config.getInitKey(), this.config.getInitParams(), adUnitIds, isDebugMode());
    }

    private BackgroundTimeTrackingUseCase getBackgroundTimeTracking(FAdsConfig adsConfig) {
        if (this.backgroundTimeTracking == null) {
            // Built once with the listener and flags of that moment, and shared by the banner
            // container and every ad format.
            this.backgroundTimeTracking = new BackgroundTimeTrackingUseCaseImpl(this.listener, getFeatureFlags(adsConfig), adsConfig);
        }
        return this.backgroundTimeTracking;
    }

    /**
     * Entry point. Empty or null config data falls back to the packaged default. Tablet mode is
     * computed once, consent and helper state are registered, and the config load's callback
     * continues through postInitialized.
     */
    public void init(Activity activity, String configData, String configKey, String configTag) {
        boolean useDefaultConfig;
        if (configData != null && !configData.isEmpty()) {
            useDefaultConfig = false;
        } else {
            useDefaultConfig = true;
        }
        this.lastActivity = activity;
        String data = useDefaultConfig ? FAdsUtils.getDefaultConfig(activity) : configData;
        if (this.tabletMode == null) {
            // Only when no tablet mode was set before, so a value the host passed to setTablet
            // earlier is kept.
            setTablet(Boolean.valueOf(MaxMediation.INSTANCE.isTablet(activity)));
        }
        registerConsentHelper(activity);
        registerHelperOnInit(activity);
        boolean fromDefaultConfig = useDefaultConfig;
        FAdsAction onLoaded = () -> postInitialized(activity, configTag, fromDefaultConfig);
        FAdsUtils.loadConfig(activity, this.config, data, configKey, configTag, this.listener, onLoaded);
        FAdsConfig currentConfig = this.config;
        if (currentConfig == null) {
            FAdsLogger.logger.log("Default config file not found");
            return;
        }
        // A corrupted default config is only logged; initialization still goes on through the load
        // callback.
        if (!currentConfig.isValid()) {
            FAdsLogger.logger.log("Default config file corrupted");
        }
    }

    public void setCustomValue(String value) {
        FAdsConfig currentConfig = this.config;
        if (currentConfig != null) {
            // Each custom setter writes into the shared config, so later requests built from it
            // pick the value up.
            currentConfig.setCustomValue(value);
        }
    }

    /**
     * Replays the show only while the caller still wants the banner; the stored placements are
     * passed through.
     */
    private void showBannerIfNeed(Activity activity, String bannerPlacement, String bannerSubPlacement) {
        if (this.bannerShown) {
            showBanner(activity, bannerPlacement, bannerSubPlacement);
        }
        FAdsLogger.logger.log("FAds showBannerIfNeed: %s ", this.bannerShown);
    }

    /**
     * Rebuilds the banner on the UI thread; errors are logged so they cannot escape the posted
     * task.
     */
    private void applyAdaptiveBanner(Activity activity) {
        getActivityReference(activity).runOnUiThread(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                try {
                    FAdsCore.this.recreateBanner(activity);
                } catch (Throwable e) {
                    FAdsLogger.logger.log("applyAdaptiveBanner error: %s ", e.getLocalizedMessage());
                }
                return Unit.INSTANCE;
            }
        });
    }

    // True when both sizes are valid and the new one is more than 2dp smaller in width or height.
    private boolean isBannerShrunk(BannerSize oldSize, BannerSize newSize) {
        boolean shrunk = false;
        if (oldSize != null && newSize != null) {
            int oldWidth = oldSize.getWidthDp();
            int oldHeight = oldSize.getHeightDp();
            int newWidth = newSize.getWidthDp();
            int newHeight = newSize.getHeightDp();
            // Growth is ignored: 320x50 to 300x50 differs by 20 and counts as shrunk, while 300x50
            // to 320x50 does not.
            if (oldWidth >= 1 && oldHeight >= 1 && newWidth >= 1 && newHeight >= 1
                    && (oldWidth - newWidth > 2 || oldHeight - newHeight > 2)) {
                shrunk = true;
            }
        }
        return shrunk;
    }

    /**
     * Static adapter for the delayed banner start.
     */
    private static Unit runBannerStart(FAdsAction action) {
        action.invoke();
        return Unit.INSTANCE;
    }

    public void setUserSettingEnabled(boolean settingEnabled) {
        // Both user-setting methods write into the CustomTargeting singleton instead of the
        // config.
        CustomTargeting.INSTANCE.setOptOut(settingEnabled);
    }

    /**
     * With click treatment on, the ad unit to compare may come from the event tracker instead of
     * the config; an ad-unit change rebuilds the banner only while it is enabled.
     */
    private void recreateBannerIfParamsChanged(Activity activity, BannerAd bannerAd) {
        String adUnit = this.config.getBannerAdUnit();
        String resolvedAdUnit = getFeatureFlags(getConfig()).isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER)
                ? getAdEventTracker(activity).getClickTreatmentAdUnit(this.config.getBannerAdUnit()) : adUnit;
        if (this.bannerEnabled && bannerAd.isAdUnitChanged(resolvedAdUnit)) {
            FAdsLogger.logger.log("recreate the banner in case new FAdsParams");
            recreateBanner(activity);
        } else if (needRecreateForExtraModel()) {
            FAdsLogger.logger.log("recreate the banner in case  Banner Extra Model enabled");
            recreateBanner(activity);
        }
    }

    /**
     * Forwards the activity change to both fullscreen ads; the banner is not involved.
     */
    public void onStartedOtherActivity() {
        FAdsInterstitial interstitial = this.interstitialAd;
        if (interstitial != null) {
            interstitial.onOtherActivityStarted();
        }
        FAdsRewarded rewarded = this.rewardedAd;
        if (rewarded != null) {
            rewarded.onOtherActivityStarted();
        }
    }

    /**
     * Size-based blocking either protects every network or lets a callback toggle protection, and
     * the value returned when registering that callback sets the initial state. Zone blocking
     * gives the container rectangles and a callback that reports each blocked click as a
     * block_banner_touch_rects event.
     */
    private void setupClickBlocking(BannerAd bannerAd) {
        if (bannerAd != null) {
            if (getFeatureFlags(getConfig()).isEnabled(Feature.BLOCK_BANNER_TOUCH_SIZE)) {
                if (getFeatureFlags(getConfig()).isEnabled(Feature.BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK)) {
                    // The per-network callback is removed so it cannot turn protection off again.
                    bannerAd.setClickProtectionCallback(null);
                    bannerAd.enableClickProtection();
                    FAdsLogger.logger.log("[Click blocking] Protection enabled for all networks");
                } else {
                    applyClickProtection(bannerAd,
                            bannerAd.setClickProtectionCallback(protect -> onClickProtectionChanged(bannerAd, (Boolean) protect)));
                }
            } else {
                bannerAd.disableClickProtection();
            }
            if (getFeatureFlags(getConfig()).isEnabled(Feature.BLOCK_BANNER_TOUCH_BY_ZONE)) {
                bannerAd.setBlockedNetworkCallback(network -> setBlockedNetwork((String) network));
                // The container is non-null here because initBanner creates it before calling this
                // method.
                this.bannerContainer.setUpListOfBlockedRectangleCoordinates(getConfig().getBlockedRectangles());
                this.bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(new Function1() {
                    public Unit onClickBlocked(String identity) {
                        BannerAd blockedBanner = bannerAd;
                        if (blockedBanner != null) {
                            blockedBanner.sendEvent("block_banner_touch_rects", "identity", identity);
                        }
                        return Unit.INSTANCE;
                    }

                    @Override
                    public Object invoke(Object value) {
                        return onClickBlocked((String) value);
                    }
                });
            } else {
                // With zone blocking off, all three hooks are cleared so an earlier setup stops
                // blocking.
                bannerAd.setBlockedNetworkCallback(null);
                this.bannerContainer.setUpListOfBlockedRectangleCoordinates(null);
                this.bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(null);
            }
        }
    }

    public void setUserSetting(String key, String value) {
        CustomTargeting.INSTANCE.put(key, value);
    }

    /**
     * Unwraps the callback's Boolean before applying it.
     */
    private void onClickProtectionChanged(BannerAd bannerAd, Boolean protect) {
        applyClickProtection(bannerAd, protect.booleanValue());
    }

    private void applyClickProtection(BannerAd bannerAd, boolean protect) {
        if (protect) {
            FAdsLogger.logger.log("[Click blocking] Protection enabled");
            bannerAd.enableClickProtection();
        } else {
            FAdsLogger.logger.log("[Click blocking] Protection disabled");
            bannerAd.disableClickProtection();
        }
    }

    /**
     * Checks run in a fixed order: not ready, cache state, showing state, then interstitial
     * showing. With IS_AUTO_SHOW_INTER_REWARDED_NEEDED on and a showable interstitial, an uncached
     * rewarded ad is reported as LOADED and autoShowPending is set.
     */
    public int getRewardedState() {
        if (!isInitialized()) {
            FAdsLogger.logger.log("rewarded can't be shown. module didn't init");
            return ReadyState.READY_STATE_UNAVAILABLE;
        }
        if (this.rewardedAd == null) {
            return ReadyState.READY_STATE_UNAVAILABLE;
        }
        if (!this.rewardedEnabled) {
            FAdsLogger.logger.log("rewarded can't be shown. module disabled");
            return ReadyState.READY_STATE_UNAVAILABLE;
        }
        if (this.config.getRewardedAdUnit().isEmpty()) {
            FAdsLogger.logger.log("rewarded can't be shown. adUnit is empty");
            return ReadyState.READY_STATE_UNAVAILABLE;
        }
        if (!this.rewardedAd.isLoaded() && !this.rewardedAd.isShowing()) {
            FAdsLogger.logger.log("rewarded READY_STATE_NOT_CACHED");
            if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_AUTO_SHOW_INTER_REWARDED_NEEDED)) {
                boolean canShowInterstitial = canShowInterstitialInstead();
                FAdsLogger.logger.log("rewarded READY_STATE_LOADED, feature SHOW_INTER_WHEN_REWARDED_NEEDED is on. %s", canShowInterstitial);
                if (canShowInterstitial) {
                    this.autoShowPending.set(true);
                    return ReadyState.READY_STATE_LOADED;
                }
                return ReadyState.READY_STATE_NOT_CACHED;
            }
            return ReadyState.READY_STATE_NOT_CACHED;
        }
        // A loaded rewarded ad that is still on screen counts as presented.
        if (this.rewardedAd.isLoaded() && this.rewardedAd.isShowing()) {
            FAdsLogger.logger.log("rewarded READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.READY_STATE_SOMETHING_PRESENTED;
        }
        if (!this.rewardedAd.isLoaded() && this.rewardedAd.isShowing()) {
            FAdsLogger.logger.log("rewarded READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.READY_STATE_SOMETHING_PRESENTED;
        }
        // A loaded rewarded ad is reported as blocked while the interstitial is on screen.
        if (this.interstitialEnabled && this.interstitialAd != null && this.rewardedAd.isLoaded() && this.interstitialAd.isShowing()) {
            FAdsLogger.logger.log("rewarded state, but Interstitial READY_STATE_SOMETHING_PRESENTED");
            return ReadyState.READY_STATE_SOMETHING_PRESENTED;
        }
        if (this.rewardedAd.isLoaded()) {
            FAdsLogger.logger.log("rewarded READY_STATE_LOADED");
            return ReadyState.READY_STATE_LOADED;
        }
        return ReadyState.READY_STATE_UNAVAILABLE;
    }

    /**
     * The request and placements are stored before any check, so a call made before initialization
     * takes effect later. The host receives the position only when the container is attached.
     */
    public void showBanner(Activity activity, String bannerPlacement, String bannerSubPlacement) {
        this.bannerShown = true;
        this.bannerPlacement = bannerPlacement;
        this.bannerSubPlacement = bannerSubPlacement;
        if (!isInitialized()) {
            FAdsLogger.logger.log("banner can't be added. module didn't init");
            return;
        }
        if (!this.bannerEnabled) {
            FAdsLogger.logger.log("banner can't be added. module disabled");
            return;
        }
        if (this.config.getBannerAdUnit().isEmpty()) {
            FAdsLogger.logger.log("banner can't be added. adUnit is empty");
            return;
        }
        FAdsLogger.logger.log("banner show called");
        if (this.listener != null) {
            bannerShowInternal(activity);
            if (this.bannerView != null && this.config.getBannerSize() != null) {
                int width = this.config.getBannerSize().getWidthPx();
                int height = this.config.getBannerSize().getHeightPx();
                View container = this.bannerContainer;
                if (container != null && container.getParent() != null) {
                    this.listener.FAdsBannerPosition(this.bannerContainer, width, height);
                }
            }
        }
    }

    /**
     * Clears the request even before initialization, so a later startSdk will not show the banner.
     */
    public void hideBanner() {
        this.bannerShown = false;
        if (!isInitialized()) {
            return;
        }
        FAdsLogger.logger.log("banner hide called");
        hideBannerView();
    }

    /**
     * Shows only when loaded, not already showing, no rewarded ad on screen, and the app is in the
     * foreground. On every path that does not show, shownForRewarded is reset, so the flag set by
     * showRewarded does not outlive a failed substitution.
     */
    public void showInterstitial(String placement, String subPlacement) {
        FAdsInterstitial interstitial = this.interstitialAd;
        if (interstitial != null && interstitial.isLoaded() && AppVisibility.isForeground()) {
            if (!this.interstitialAd.isShowing() && !isRewardedShowing()) {
                this.interstitialAd.setPlacement(placement);
                this.interstitialAd.setSubPlacement(subPlacement);
                this.interstitialAd.setShowCalled(true);
                scheduleBannerReset();
                listenInterstitialFinished();
                this.interstitialAd.show();
            } else {
                FAdsLogger.logger.log("error: interstitial or rewarded show already called ");
                FAdsInterstitial current = this.interstitialAd;
                if (current != null) {
                    current.setShownForRewarded(false);
                }
            }
        } else {
            FAdsInterstitial current = this.interstitialAd;
            if (current != null) {
                current.setShownForRewarded(false);
            }
        }
    }

    /**
     * Mirrors loadInterstitialIfNeeded for rewarded: an existing instance takes the new config
     * unless cascade needs a cascade class. A new one is created, optionally after a delay, and
     * onCreated then runs.
     */
    private void startRewardedInit(Activity activity, FAdsAction onCreated) {
        if (!isInitialized()) {
            FAdsLogger.logger.log("rewarded can't be init. module didn't init");
            return;
        }
        if (this.config.getRewardedAdUnit().isEmpty()) {
            FAdsLogger.logger.log("rewarded can't be init. adUnit is empty");
            return;
        }
        boolean needCreate = true;
        FAdsRewarded rewarded = this.rewardedAd;
        if (rewarded != null) {
            boolean cascadeEnabled = getFeatureFlags(getConfig()).isEnabled(Feature.IS_REWARDED_CASCADE_WF);
            FAdsRewarded current = this.rewardedAd;
            // An existing rewarded ad is reused unless the cascade waterfall needs a cascade instance.
            if (!cascadeEnabled || current instanceof FAdsCascadeRewarded) {
                current.updateConfig(this.config);
                needCreate = false;
            }
        }
        if (!needCreate) {
            return;
        }
        rewardedUnsubscribeInternal();
        FAdsAction createAction = () -> createRewarded(activity);
        FAdsAction initAction = () -> createRewardedAndRun(createAction, onCreated);
        if (getFeatureFlags(getConfig()).isEnabled(Feature.DELAY_START_AFTER_INITIALIZATION_REWARDED)) {
            getRewardedLoader(activity).runDelayed(() -> runRewardedInit(initAction), this.config.getRewardedStartDelay(), "rewarded");
        } else {
            initAction.invoke();
        }
    }

    /**
     * canLoad is set only in the foreground; a rewarded ad created in the background waits for
     * resumeAds to enable loading.
     */
    private void createRewardedAndRun(FAdsAction createAction, FAdsAction onCreated) {
        createAction.invoke();
        if (AppVisibility.isForeground()) {
            this.rewardedAd.setCanLoad(this.enabled);
        }
        onCreated.invoke();
    }

    /**
     * Updates both the field and the config's tablet flag so size calculations agree.
     */
    public synchronized void setTablet(Boolean tablet) {
        this.tabletMode = tablet;
        FAdsConfig currentConfig = this.config;
        if (currentConfig != null) {
            currentConfig.setTablet(tablet.booleanValue());
        }
    }

    public void setCustomValues(String key, String... values) {
        FAdsConfig currentConfig = this.config;
        if (currentConfig != null) {
            currentConfig.setCustomValues(key, values);
        }
    }

    public void setCustomInt(int value) {
        FAdsConfig currentConfig = this.config;
        if (currentConfig != null) {
            currentConfig.setCustomInt(value);
        }
    }

    /**
     * Computes the size when none is stored or the banner is not adaptive, so fixed banners get a
     * new size on each attach. The container is then added at the bottom center of the activity's
     * content.
     */
    private void addBannerContainer(Activity activity) {
        try {
            if (this.bannerContainer.getParent() == null) {
                boolean adaptive;
                if (getFeatureFlags(getConfig()).isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER)
                        && getFeatureFlags(getConfig()).isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG)) {
                    adaptive = true;
                } else {
                    adaptive = false;
                }
                if (getConfig().getBannerSize() == null || !adaptive) {
                    calculateBannerSize(activity, adaptive);
                }
                int width = getBannerWidth(activity, this.config.getBannerSize().getWidthPx(), adaptive);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, this.config.getBannerSize().getHeightPx());
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                this.bannerContainer.setLayoutParams(params);
                activity.addContentView(this.bannerContainer, params);
                FAdsLogger.logger.log("banner addFrameLayout ok: %s , %s , %s ", params.bottomMargin, params.width, params.height);
            }
        } catch (Exception e) {
            FAdsLogger.logger.log("banner addFrameLayout error: %s ", e.getLocalizedMessage());
        }
    }

    // Returns -1 (MATCH_PARENT) for adaptive banners and for screens between 600dp and 728dp wide.
    private int getBannerWidth(Activity activity, int width, boolean adaptive) {
        // For example, 650 dp gives MATCH_PARENT, while 400 dp or 800 dp keeps the fixed pixel
        // width unless the banner is adaptive.
        float screenWidthDp = FAdsUtils.getScreenWidthDp(activity);
        return screenWidthDp >= 600.0F && screenWidthDp < 728.0F || adaptive ? ViewGroup.LayoutParams.MATCH_PARENT : width;
    }

    /**
     * Updates the privacy store and config first. A null activity falls back to the current one,
     * which setCcpaApply and MAX then receive.
     */
    public void setCcpa(Activity activity, boolean apply, boolean optOut) {
        FAdsLogger.logger.log("FAds setCCPA isApply: %s , isOptOut: %s ", apply, optOut);
        this.privacyState.setCcpaApplied(apply);
        this.privacyState.setCcpaOptOut(optOut);
        this.config.setCcpaOptOut(optOut);
        if (activity == null) {
            activity = getCurrentActivity();
        }
        setCcpaApply(activity, apply);
        MaxMediation.INSTANCE.setCcpa(activity, apply, optOut);
    }

    /**
     * Stores the MAX-computed size in config and returns its height in dp.
     */
    private int calculateBannerSize(Activity activity, boolean adaptive) {
        BannerSize size = MaxMediation.INSTANCE.getBannerSize(activity, isTablet(activity), adaptive);
        this.config.setBannerSize(size);
        return size.getHeightDp();
    }

    /**
     * Sizes the container's existing layout params to the pending size in pixels; no container
     * means nothing to resize.
     */
    private Unit applyContainerSize(BannerSize adSizeOld) {
        View container = this.bannerContainer;
        if (container != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
            params.width = this.config.getPendingBannerSize().getWidthPx();
            params.height = this.config.getPendingBannerSize().getHeightPx();
            this.bannerContainer.setLayoutParams(params);
            FAdsLogger.logger.log("Banner_portrait_landscape, isContainerSizeChanged, container size changed from [%sx%s]dp to [%sx%s]dp (px: [%sx%s] -> [%sx%s])",
                    adSizeOld != null ? adSizeOld.getWidthDp() : 0, adSizeOld != null ? adSizeOld.getHeightDp() : 0,
                    this.config.getPendingBannerSize().getWidthDp(), this.config.getPendingBannerSize().getHeightDp(),
                    adSizeOld != null ? adSizeOld.getWidthPx() : 0, adSizeOld != null ? adSizeOld.getHeightPx() : 0,
                    this.config.getPendingBannerSize().getWidthPx(), this.config.getPendingBannerSize().getHeightPx());
        }
        return Unit.INSTANCE;
    }

    /**
     * Both null gives false, exactly one null gives true, any non-positive dimension gives true;
     * otherwise a change of more than 2 dp either way counts. For example, 320x50 against 318x50
     * differs by 2 and gives false.
     */
    private boolean isAdaptiveSizeChanged(BannerSize adSizeOld, BannerSize adSizeNew) {
        if (adSizeOld == null || adSizeNew == null) {
            return adSizeOld != adSizeNew;
        }
        int oldW = adSizeOld.getWidthDp();
        int oldH = adSizeOld.getHeightDp();
        int newW = adSizeNew.getWidthDp();
        int newH = adSizeNew.getHeightDp();
        return oldW < 1 || oldH < 1 || newW < 1 || newH < 1 || Math.abs(oldW - newW) > 2 || Math.abs(oldH - newH) > 2;
    }

    /**
     * Negative values are ignored; the activity argument is not used.
     */
    public void updateRewardedSettings(Activity activity, int value) {
        if (value >= 0) {
            getRewardedSettings().update(value);
        }
    }

    public void setCustomTag(String tag) {
        FAdsConfig currentConfig = this.config;
        if (currentConfig != null) {
            currentConfig.setCustomTag(tag);
        }
    }

    /**
     * With CHECK_CONNECTION_BEFORE_WF_START on, the result also requires a live connection;
     * otherwise the argument is returned as given.
     */
    private synchronized boolean checkConnectionAvailable(boolean result) {
        return getFeatureFlags(getConfig()).isEnabled(Feature.CHECK_CONNECTION_BEFORE_WF_START)
                ? FAdsConnection.isConnected() && result : result;
    }

    /**
     * With IS_AUTO_SHOW_INTER_ON_FAIL on, the interstitial's auto-show callback shows it under its
     * own placement when canShowInterstitialInstead allows, and otherwise logs the current state.
     */
    private void setupAutoShowOnFail(FAdsInterstitial interstitial) {
        if (getFeatureFlags(getConfig()).isEnabled(Feature.IS_AUTO_SHOW_INTER_ON_FAIL) && interstitial != null) {
            interstitial.setOnAutoShowCallback(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    boolean canShow = FAdsCore.this.canShowInterstitialInstead();
                    if (canShow) {
                        String placement = interstitial != null ? interstitial.getPlacement() : "";
                        String subPlacement = interstitial != null ? interstitial.getSubPlacement() : "";
                        FAdsCore.this.showInterstitial(placement, subPlacement);
                    } else {
                        FAdsLogger.logger.log("interstitial can't be shown, feature IS_AUTO_SHOW_INTER_ON_FAIL:"
                                + FAdsCore.this.getInterstitialState(""));
                    }
                    return Unit.INSTANCE;
                }
            });
        }
    }

    /**
     * MAX's init-complete listener: the only way into initSdk, for the activity that started the
     * initialization.
     */
    static final class MaxInitListener implements AppLovinSdk.SdkInitializationListener {
        /**
         * The core and activity are captured when startAdsSdk requests initialization, so initSdk
         * receives the activity that started it.
         */
        private final FAdsCore core;
        private final Activity activity;

        MaxInitListener(FAdsCore core, Activity activity) {
            this.core = core;
            this.activity = activity;
        }

        @Override
        public void onSdkInitialized(AppLovinSdk.AppLovinSdkConfiguration configuration) {
            // initSdk sets the module initialized and starts the enabled formats.
            core.initSdk(activity);
        }
    }
}
