/*
 * Coordinates banner, interstitial and rewarded ad controllers on top of AdMob mediation.
 * initialize parses the ad config and posts initWithAdUnits to the main handler, which applies
 * privacy settings, optionally starts BidMachine, and then starts the AdMob SDK. When the
 * custom-timeout helper is enabled, whichever of the SDK callback and the timeout callback runs
 * first while timeoutProtection is set calls initializeSdk; otherwise the SDK callback calls it.
 * initializeSdk marks the module initialized, registers lifecycle callbacks and loads each enabled
 * format through initInternal. Collaborators such as the timer, feature flags, reporters and
 * activity tracker are built on first use and cached in fields that onDestroyAd clears.
 */
package com.lanbezo.admobmediation;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.facebook.ads.AdSettings;
import com.lanbezo.admobmediation.banner.BannerController;
import com.lanbezo.admobmediation.banner.FAdsBannerConfig;
import com.lanbezo.admobmediation.banner.BannerStrategy;
import com.lanbezo.admobmediation.banner.FAdsBannerController;
import com.lanbezo.admobmediation.banner.DefaultBannerStrategy;
import com.lanbezo.admobmediation.banner.SingleBannerController;
import com.lanbezo.admobmediation.banner.BannerControllerImpl;
import com.lanbezo.admobmediation.featureprovider.AdsFeature;
import com.lanbezo.admobmediation.featureprovider.AdsFeatureFlagProvider;
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider;
import com.lanbezo.admobmediation.interstitial.InterstitialAd2;
import com.lanbezo.admobmediation.interstitial.InterstitialController;
import com.lanbezo.admobmediation.interstitial.PreloadingInterstitialAd;
import com.lanbezo.admobmediation.networks.bidmachine.BidMachineInitializer;
import com.lanbezo.admobmediation.networks.utils.DefaultNetworkLogger;
import com.lanbezo.admobmediation.networks.utils.NetworkLogger;
import com.lanbezo.admobmediation.reporting.BannerEventReporter;
import com.lanbezo.admobmediation.reporting.CompositeEventReporter;
import com.lanbezo.admobmediation.reporting.EventReporter;
import com.lanbezo.admobmediation.reporting.InterstitialEventReporter;
import com.lanbezo.admobmediation.reporting.NetworkEventReporter;
import com.lanbezo.admobmediation.reporting.ReportingSink;
import com.lanbezo.admobmediation.rewarded.DefaultRewardedController;
import com.lanbezo.admobmediation.rewarded.PreloadingRewardedController;
import com.lanbezo.admobmediation.rewarded.RewardedController;
import com.lanbezo.admobmediation.system.ActivityTracker;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nullable;

import e.AdNetworkExtras;
import sdkbridge.ConsentBridge;
import mediation.FAdsV4InMobiAdapter;
import sdkbridge.PubmaticBridge;
import sdkbridge.ActivityLogBridge;
import sdkbridge.AdapterLogBridge;
import sdkbridge.NetworkLogBridge;
import sdkbridge.SdkLogBridge;
import sdkbridge.VerboseLogBridge;
import usecase.BackgroundTimeTrackingUseCase;
import usecase.PrepareParamsForEventUseCase;
import usecase.CustomTargeting;
import usecase.CustomTimeoutInitUseCase;
import usecase.DefaultBackgroundTimeTrackingUseCase;
import usecase.DefaultPrepareParamsForEventUseCase;
import usecase.DefaultCustomTimeoutInitUseCase;
import usecase.DefaultRefreshIntervalHolder;
import usecase.DefaultInterstitialReportingThresholdUseCase;
import usecase.RefreshIntervalHolder;
import usecase.InterstitialReportingThresholdUseCase;

/**
 * Holds at most one controller per ad format plus the helpers they share. Most private getters
 * build their object on first call from whatever activity or params they receive and keep
 * returning that same object until onDestroyAd drops it.
 */
class FAdsMediationManager {
    /**
     * Null until loadInterstitial builds a controller; unsubscribeInterstitial and onDestroyAd set
     * it back to null, and restartInterstitial then builds a fresh one.
     */
    @Nullable
    private InterstitialController interstitialManager;

    /**
     * Created lazily by getMainHandler and bound to the main looper; it runs the deferred
     * initWithAdUnits call and the delayed banner pause reset.
     */
    private Handler mainHandler;
    /**
     * Set to true by markInitStarted and back to false only in onDestroyAd. Every load path and
     * both ready-state methods check it through isModuleInitialized or isModuleReady.
     */
    private boolean moduleInitialized = false;
    private BannerController bannerManager;
    private boolean rewardedEnabled = false;
    private FAdsAdmobMediationListener listener;
    /**
     * Set to true only at the end of onDestroyAd; isSuperDisabled reports it.
     */
    private boolean destroyed;
    /**
     * When false, initInternal returns before doing anything and resumeAds skips resuming
     * controllers; loadInterstitial and loadRewarded also pass it to setActive.
     */
    private boolean initEnabled = true;
    /**
     * consentStore refers to the object held in ConsentDefaults.consentState; grant, revoke and the
     * CCPA setters act on that object.
     */
    private final ConsentState consentStore = ConsentDefaults.consentState;
    /**
     * The view that addBannerToLayout places over the activity content. It is nulled whenever the
     * banner is recreated, unsubscribed or destroyed, so the next loadBanner builds a new
     * container.
     */
    private FAdsCustomBannerViewGroup bannerContainer;
    /**
     * The same instance is handed to every controller, reporter and use case built here, and the
     * public setters below change it in place.
     */
    private final FAdsParams adParams = new FAdsParams();
    /**
     * Built from the first activity passed to getLoadListener and shared by the three event
     * reporters and the interstitial threshold use case.
     */
    @Nullable
    private LoadListener loadListener = null;
    private boolean bannerEnabled = false;
    /**
     * Records that the caller asked for a banner. showBanner sets it before any of its checks, so
     * a request refused before init can be replayed later by showBannerIfNeeded; hideBanner clears
     * it.
     */
    private boolean bannerShown = false;
    private boolean interstitialEnabled = false;
    /**
     * Set to true when startInitialization begins and back to false by markInitStarted.
     */
    private boolean sdkInitPending = false;
    /**
     * Guards initializeSdk against a second run: startInitialization sets it, and
     * applyCustomTimeout or onAdMobInitialized clears it right after calling initializeSdk, so the
     * later of the two finds it false.
     */
    private boolean timeoutProtection = false;

    /**
     * The three reporters are built lazily by their getters, combined into reportingSink by
     * getAdsEventReporter, and set back to null in onDestroyAd.
     */
    @Nullable
    private NetworkEventReporter networkReporter = null;
    @Nullable
    private InterstitialEventReporter interstitialReporter = null;
    @Nullable
    private BannerEventReporter bannerReporter = null;
    @Nullable
    private ReportingSink reportingSink = null;
    /**
     * Created once from the first activity seen; later activities do not replace it. onDestroyAd
     * clears and drops it.
     */
    @Nullable
    private ActivityTimer timer = null;
    /**
     * Built from the params given on the first call to getFeatureProvider; later calls return the
     * same provider whatever params they pass.
     */
    @Nullable
    private FeatureFlagProvider featureProvider = null;
    @Nullable
    private PrepareParamsForEventUseCase bannerTimeoutHelper = null;
    /**
     * Holds the interval set through setRefreshInterval and is handed to the banner event-params
     * use case; getConsentStore returns it.
     */
    @Nullable
    private RefreshIntervalHolder consentHelper = null;
    /**
     * Background-time tracker shared by the banner container, all controllers and the lifecycle
     * callbacks, which call onForeground on every resume and onBackground on every stop.
     */
    @Nullable
    private BackgroundTimeTrackingUseCase revenueProvider = null;
    @Nullable
    private InterstitialReportingThresholdUseCase reportingThresholdUseCase = null;
    @Nullable
    private NetworkLogger networkUtils = null;
    /**
     * Created from the first activity passed to getActivityTracker and reused for every activity
     * attached or detached afterwards.
     */
    @Nullable
    private ActivityTracker activityTracker = null;
    /**
     * Custom-timeout init use case; the callback given to its start method is what drives
     * applyCustomTimeout.
     */
    @Nullable
    private CustomTimeoutInitUseCase waterfallHelper = null;
    @Nullable
    private BannerStrategy bannerStrategy = null;
    @Nullable
    private RewardedController rewardedManager;
    /**
     * The tag and key from the most recent showBanner call, reused each time the banner is shown
     * again internally after init, recreation or resume.
     */
    @Nullable
    private String bannerTagOne;
    @Nullable
    private String bannerTagTwo;
    /**
     * Null means unset; initialize seeds it from the screen size only while it is still null, so
     * an explicit setTablet call made earlier wins.
     */
    private Boolean tablet;

    /**
     * On any tracker state change, reruns applyCcpaFromActivity for the current activity.
     * onDestroyAd sets this to null, so attach and detach calls after that pass a null listener to
     * the tracker.
     */
    @Nullable
    private ActivityTracker.Listener connectionRefreshListener = new ActivityTracker.Listener() {
        @Override
        public void onStateChanged(@NonNull ActivityTracker.State status) {
            applyCcpaFromActivity(getCurrentActivityInstance());
        }
    };
    /**
     * Non-null means callbacks are registered; registerLifecycleCallbacks adds at most one set
     * until onDestroyAd unregisters and clears it.
     */
    @Nullable
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Counterpart of attachActivity: removes the shared listener before stopping tracking. The
     * lifecycle callbacks call it only once their activity count drops to zero.
     */
    private void detachActivity(Activity activity) {
        ActivityTracker tracker = this.getActivityTracker(activity);
        tracker.removeListener(connectionRefreshListener);
        tracker.stopTracking(activity);
    }

    /**
     * Built once with the listener current at that moment; setListener does not update this use
     * case afterwards.
     */
    private InterstitialReportingThresholdUseCase getReportingThresholdUseCase(Activity activity) {
        if (reportingThresholdUseCase == null) {
            reportingThresholdUseCase = new DefaultInterstitialReportingThresholdUseCase(
                    getFeatureProvider(getAdParams()),
                    getAdParams(),
                    getLoadListener(activity),
                    listener
            );
        }
        return reportingThresholdUseCase;
    }

    /**
     * The mediation config is rebuilt when the banner's adaptive state (isBannerAdaptive) and the
     * user and config adaptive flags, which the banner itself reads, disagree, and the banner is
     * then recreated on the main thread. The returned height comes
     * from the config set here, before the posted recreation has run.
     */
    private int resolveBannerHeight(Activity activity) {
        boolean isBannerAdaptive = bannerManager != null && bannerManager.isBannerAdaptive();
        FeatureFlagProvider feature = getFeatureProvider(getAdParams());
        boolean isAdaptiveBannerEnable = feature.isEnabled(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER)
                && feature.isEnabled(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        // Without an existing size the getter at the end would have nothing to read, so a size is
        // built here from the combined flag.
        if (getAdParams().getBannerSizeSafe() == null) {
            applyAdaptiveSetting(activity, isAdaptiveBannerEnable);
        }
        // Example: the banner is adaptive but the user flag is now off, so true differs from
        // false; a non-adaptive size is stored, params are paused, and the rebuild is posted.
        if (isBannerAdaptive != isAdaptiveBannerEnable) {
            FAdsBannerSize bannerSize = AdNetworkExtras.INSTANCE.createBannerSize(activity, isTablet(activity), isAdaptiveBannerEnable);
            getAdParams().setFAdsBannerSize(bannerSize);
            getAdParams().setPaused(true);
            recreateBannerOnMainThread(activity);
        }
        // Reads the size stored above, which can differ from the height of the banner still on
        // screen until the posted recreation runs.
        return getAdParams().getBannerSizeSafe().getBannerHeight();
    }


    /**
     * The tracker is created from the first activity passed here; later calls ignore their
     * argument.
     */
    private ActivityTracker getActivityTracker(Activity activity) {

        if (activityTracker == null) {
            activityTracker = ActivityTracker.Companion.create(activity, getTimer(activity));
        }
        return activityTracker;
    }

    private LoadListener getLoadListener(@NonNull  Activity activity) {
        if (loadListener == null) {
            loadListener = new LoadListenerImpl(activity);
        }
        return loadListener;
    }

    /**
     * Built on first use; initializeSdk enables it when event asserts are on.
     */
    private NetworkLogger getNetworkUtils() {
        if (networkUtils == null) {
            networkUtils = new DefaultNetworkLogger();
        }
        return networkUtils;
    }

    /**
     * NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to keep a
     * missing Pubmatic library from escaping initialization.
     */
    private void initPubmaticSdk() {
        try {
            PubmaticBridge.INSTANCE.initialize(getAdParams().getPubmaticAppStoreUrl(), getAdParams().isEventAssert());
        } catch (NoClassDefFoundError e) {
            FAdsUtils.logIfDebug("Pubmatic NoClassDefFoundError onError: " + e.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.logIfDebug("Pubmatic initializeSdk error " + e.getLocalizedMessage());
        }
    }

    /**
     * Passes false as the last argument; notifyCcpa makes the same call with true. A null
     * activity, which getCurrentActivityInstance returns when no controller holds one, is skipped.
     */
    private  void applyCcpaFromActivity(@Nullable Activity activity) {
        if (activity != null) {
            FAdsUtils.updateConnectionType(activity, getTimer(activity), false);
        }
    }

    /**
     * Returns Unit so it can serve as the Kotlin-style completion callback given to the BidMachine
     * initializer.
     */
    private Unit startAdMobSetup(Activity activity) {
        initAdMobSdk(activity);
        return Unit.INSTANCE;
    }

    /**
     * Shares the timer, load listener and params with the other reporters; getReportedValue reads
     * its accumulated value and builds it if needed.
     */
    private InterstitialEventReporter getInterstitialReporter(@NonNull Activity activity) {
        if (interstitialReporter == null) {
            interstitialReporter = new InterstitialEventReporter(getTimer(activity), getLoadListener(activity), adParams);
            interstitialReporter.setListener(listener);
        }
        return interstitialReporter;
    }

    /**
     * Detaches the container view only; callers null the bannerContainer field themselves. Any
     * failure is logged rather than thrown.
     */
    private void removeBannerFromParent() {
        try {
            if (bannerContainer != null && bannerContainer.getParent() != null) {
                ((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("banner removeFrameLayout error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Unlike the consentStore field, which holds consent state, this returns the
     * RefreshIntervalHolder kept in consentHelper, creating it on first use.
     */
    private RefreshIntervalHolder getConsentStore() {
        if (consentHelper == null) {
            consentHelper = new DefaultRefreshIntervalHolder();
        }
        return consentHelper;
    }

    /**
     * Registers on the Application, so the callbacks see every activity of the app, not only the
     * one passed here. A null activity or an existing registration makes this a no-op.
     */
    private void registerLifecycleCallbacks(Activity activity) {
        if (activity == null) {
            return;
        }
        if (lifecycleCallbacks != null) {
            return;
        }
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            // Starts at 1 for the activity that triggered registration. Example: one more activity
            // created gives 2; when both are destroyed the count reaches 0 and teardown runs.
            private int activityCount = 1;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                this.activityCount++;

                FAdsUtils.logIfDebug("activity created: " + activity.getClass().getName());
               // Each new activity is attached to the shared tracker, which then refreshes
               // connection state for it.
               attachActivity(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                this.activityCount--;

                FAdsUtils.logIfDebug("activity destroyed: " + activity.getClass().getName());
                FAdsUtils.logIfDebug("activity count: " + this.activityCount);
                // When the count reaches zero, tracking is stopped and onDestroyAd tears down
                // every controller and unregisters these callbacks.
                if (this.activityCount <= 0) {
                  detachActivity(activity);
                    onDestroyAd(activity);
                }
            }

            @Override
            public void onActivityPreStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPostResumed(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPostPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {
                FAdsUtils.logIfDebug("activity paused: " + activity.getClass().getName());
                // Only the activity the controllers hold pauses ads; pausing any other activity is
                // logged and ignored.
                if (activity.equals(getCurrentActivityInstance())) {
                    FAdsMediationManager.this.pauseAds();
                    getActivityTracker(activity).stopTracking(activity);
                    applyCcpaFromActivity(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                FAdsUtils.logIfDebug("activity resumed: " + activity.getClass().getName());
                // Called for every resumed activity, before the current-activity check, pairing
                // with the onBackground call made for every stopped activity.
                getConfiguredShowTime(adParams).onForeground();
                if (activity.equals(getCurrentActivityInstance())) {
                    FAdsMediationManager.this.resumeAds(activity);
                    getActivityTracker(activity).startTracking(activity);
                    applyCcpaFromActivity(activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // A started activity that is not the current one cancels the full-screen
                // protections and is handed to ForeignActivityHandler with the reward fallback
                // list and the feature flags.
                if (!activity.equals(getCurrentActivityInstance())) {
                    clearForOrientationChange();
                    ForeignActivityHandler.INSTANCE.onActivityStarted(activity, getAdParams().getRewardFallbackList(), getFeatureProvider(getAdParams()));
                }
                FAdsUtils.logIfDebug("activity started: " + activity.getClass().getName() + ", current: " + getCurrentActivityInstance());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                FAdsUtils.logIfDebug("activity stopped: " + activity.getClass().getName());
                getConfiguredShowTime(adParams).onBackground();
                // Fires the fullscreen-ended callback only when the stopped activity's class
                // differs from the current activity's class.
                notifyFullscreenEnded(activity);
            }
        };
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Order matters: the tracker is attached and reporters are built with this activity before any
     * controller is created, because the controllers receive those reporters.
     */
    private void initInternal(Activity activity) {
        if (!initEnabled) {
            FAdsUtils.logIfDebug("FAds disabled");
            return;
        }
        if (activity == null) {
            FAdsUtils.logIfDebug("FAds initialization error: activity is null");
            return;
        }

        this.attachActivity(activity);
        applyCcpaFromActivity(activity);
        // Called for its side effect of building the three reporters and the composite sink with
        // this activity.
        getAdsEventReporter(activity);
        // Once ccpaApply is true it stays true here: the stored ccpa_apply flag can only add to
        // it.
        adParams.setCcpaApply(adParams.isCcpaApply() || FAdsUtils.readBool(activity, "ccpa_apply"));

        initBannerIfEnabled(activity);
        showBannerIfNeeded(activity, bannerTagOne, bannerTagTwo);

        // The banner is loaded and any earlier show request replayed before the full-screen
        // formats are created.
        if (interstitialEnabled) {
            loadInterstitial(activity);
        }

        if (rewardedEnabled) {
            loadRewarded(activity);
            boolean success =  rewardedManager != null;

            // loadRewarded can return before building a controller, hence the null check; a fresh
            // controller that is neither loading nor loaded gets its first load here.
            if (success && !rewardedManager.isLoading() && !rewardedManager.isLoaded()) {
                FAdsUtils.logIfDebug("rewarded load called from initAllInternalThings");
                reloadRewardedIfNeeded();
            }
        }
    }

    /**
     * DelayedInitHelper decides whether to run; if so its work is scheduled on the timer 3000 ms
     * later.
     */
    private void scheduleDelayedInit(Activity activity) {
        if (DelayedInitHelper.shouldRun(activity)) {
            getTimer(activity).runDelayed(
                    () -> {
                        DelayedInitHelper.run(activity);
                        return Unit.INSTANCE;
                    }
                    , 3000L
            );
        }

    }


    /**
     * After the rewarded ad closes, reloadRewarded resets, destroys and rebuilds the controller
     * and pauses the banner.
     */
    private void subscribeRewardedRetry() {
        if (rewardedManager != null) {
            rewardedManager.setOnClosedCallback("rewarded", this::reloadRewarded);
        }
    }

    /**
     * Builds the container if needed, attaches it, then either creates a controller or reconciles
     * the existing one with the current params, and finally sets up touch blocking and calls load.
     */
    private void loadBanner(Activity activity) {
        if (!isModuleReady()) {
            FAdsUtils.logIfDebug("banner can't be init, AdMobSdk is not Initialized");
            return;
        }
        // getAdUnitBanner is dereferenced directly here, while the other formats test their ad
        // unit with TextUtils.isEmpty.
        if (adParams.getAdUnitBanner().isEmpty()) {
            FAdsUtils.logIfDebug("banner can't be init. adUnit is empty");
            return;
        }
        FAdsUtils.logIfDebug("banner init called");
        if (bannerContainer == null) {
            FAdsUtils.logIfDebug("create layout");
            bannerContainer = new FAdsCustomBannerViewGroup(activity);
            bannerContainer.setTag("main_banner_container");
            // The container gets the same background-time tracker as the controllers.
            bannerContainer.setUpFAdsBackgroundTimeTrackingUseCase(this.getConfiguredShowTime(adParams));
        }
        addBannerToLayout(activity);
        if (bannerManager == null) {
            FAdsUtils.logIfDebug("create banner");
            bannerContainer.removeAllViews();
            // Flag precedence: the two-view timer controller wins over the single-view one, and
            // the default controller is used when neither flag is on.
            if (getFeatureProvider(getAdParams())
                    .isEnabled(AdsFeature.BANNER_TWO_VIEWS_TIMER_REFRESH)) {
                bannerManager = new BannerControllerImpl(activity, bannerContainer, adParams, getAdsEventReporter(activity),
                        getTimer(activity), getBannerTimeoutHelper(), getFeatureProvider(adParams),
                        getConfiguredShowTime(adParams), getBannerStrategy(adParams));
            } else if (getFeatureProvider(getAdParams())
                    .isEnabled(AdsFeature.BANNER_SINGLE_VIEW_TIMER_REFRESH)) {
                bannerManager = new SingleBannerController(activity, bannerContainer, adParams, getAdsEventReporter(activity),
                        getTimer(activity), getBannerTimeoutHelper(), getFeatureProvider(adParams),
                        getConfiguredShowTime(adParams), getBannerStrategy(adParams));
            } else {
                bannerManager = new FAdsBannerController(activity, bannerContainer, adParams, getAdsEventReporter(activity),
                        getTimer(activity), getBannerTimeoutHelper(), getFeatureProvider(adParams),
                        getConfiguredShowTime(adParams), getBannerStrategy(adParams));
            }
            bannerManager.setListener(listener);
            bannerManager.setEnabled(this.bannerEnabled);
            // Clears the pause that resolveBannerHeight sets on params before it posts a
            // recreation.
            getAdParams().setPaused(false);
        } else {
            bannerManager.setListener(listener);
            bannerManager.setEnabled(this.bannerEnabled);
            FAdsBannerConfig newConfig = getAdParams().getBannerConfig();
            FAdsBannerConfig currentConfig = bannerManager.getManualDelays();
            // Compares the config objects by reference, so an equal but distinct config still
            // reaches the field checks below.
            if (newConfig != currentConfig) {
                // A null config counts as false for both fields. Example: new config has timer
                // refresh on and two views off, current is null: true differs from false, so the
                // banner is recreated.
                boolean shouldRecreate = ((newConfig != null) && newConfig.isTimerRefresh())
                        != ((currentConfig != null) && currentConfig.isTimerRefresh())
                        || ((newConfig != null) && newConfig.isTwoViews())
                        != ((currentConfig != null) && currentConfig.isTwoViews());
                if (shouldRecreate) {
                    FAdsUtils.logIfDebug("recreate the banner in case new FAdsBannerManualDelaysModel");
                    // recreateBanner calls loadBanner again with nulled fields; when it returns,
                    // this call continues below with the new controller and container.
                    recreateBanner(activity);
                }
            } else {

                // With the same config object, only a change of banner ad unit causes recreation.
                recreateBannerIfChanged(activity, bannerManager);
            }
        }
        if (bannerManager != null) {
            // With the block-by-zone flag on, the controller reports the serving network to the
            // container and the container reports blocked touches back as an event; with it off,
            // all three hooks are cleared.
            if (getFeatureProvider(getAdParams())
                    .isEnabled(AdsFeature.BLOCK_BANNER_TOUCH_BY_ZONE)) {
                bannerManager.setOnBlockedNetworkListener(network -> setBlockedNetwork(network));

                bannerContainer.setUpListOfBlockedRectangleCoordinates(getAdParams().getEntryList());
                bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(
                        new Function1<String, Unit>() {
                            @Override
                            public Unit invoke(String zoneKey) {
                                // The callback can run after the controller was destroyed and the
                                // field nulled, so it checks the field each time.
                                if (bannerManager != null) {
                                    bannerManager.reportEvent("block_banner_touch_rects", "identity", zoneKey);
                                }
                                return Unit.INSTANCE;
                            }
                        }
                );
            } else {
                bannerManager.setOnBlockedNetworkListener(null);
                bannerContainer.setUpListOfBlockedRectangleCoordinates(null);
                bannerContainer.setUpCallbackToDeterminateIfClickIsBlocked(null);
            }
            bannerManager.load();
        } else {
            FAdsUtils.logIfDebug("Load banner error. Reason: banner == null");
        }
    }

    /**
     * Runs as the custom-timeout helper's start callback; it calls initializeSdk only if the SDK
     * callback has not already consumed timeoutProtection.
     */
    private void applyCustomTimeout(Activity activity) {
        if (this.timeoutProtection) {
            FAdsUtils.logIfDebug("[FAdsCustomTimeoutInitUseCase] protection activated, custom timeout");
            this.initializeSdk(activity);
            this.timeoutProtection = false;
        }
    }

    /**
     * The view is detached before the controller is destroyed, and both fields are nulled so
     * loadBanner builds fresh objects; the last show request is then replayed with the saved tags.
     */
    private void recreateBanner(Activity activity) {
        FAdsUtils.logIfDebug("recreate banner");
        removeBannerFromParent();
        if (bannerManager != null) {
            bannerManager.destroy();
        }
        bannerManager = null;
        bannerContainer = null;
        loadBanner(activity);
        showBannerIfNeeded(activity, bannerTagOne, bannerTagTwo);
    }

    /**
     * Check order: an existing controller with the same ad unit is only reactivated, one with a
     * different ad unit is updated in place, and only without a controller are the module and ad
     * unit checked before building.
     */
    private void loadInterstitial(Activity activity) {
        if (!isModuleReady()) {
            FAdsUtils.logIfDebug("interstitial can't be init, AdMobSdk is not Initialized");
            return;
        }
        if (interstitialManager != null && interstitialManager.getAdUnit().equals(adParams.getAdUnitInterstitial())) {
            FAdsUtils.logIfDebug("interstitial already initialized");
            interstitialManager.setActive(initEnabled);
            return;
        }
        if (interstitialManager != null) {
            interstitialManager.updateParams(adParams);
            return;
        }
        if (!isModuleInitialized()) {
            FAdsUtils.logIfDebug("interstitial can't be init. module didn't init");
            return;
        }
        if (TextUtils.isEmpty(adParams.getAdUnitInterstitial())) {
            FAdsUtils.logIfDebug("interstitial can't be init. adUnit is empty");
            return;
        }
        FAdsUtils.logIfDebug("interstitial init called");
        // The preloading feature flag picks the controller class; both receive the same reporters,
        // flags, tracker, threshold use case and a fail-to-show use case for this activity.
        InterstitialLoadMode type = getFeatureProvider(getAdParams())
                .isEnabled(AdsFeature.INTERSTITIAL_ADMOB_PRELOADING) ?
                InterstitialLoadMode.ADMOB_PRELOADING : InterstitialLoadMode.DEFAULT;
        switch (type) {
            case ADMOB_PRELOADING:
                interstitialManager = new PreloadingInterstitialAd(activity, adParams, this.listener,
                        getAdsEventReporter(activity), getFeatureProvider(adParams),
                        getConfiguredShowTime(adParams), getReportingThresholdUseCase(activity),
                        new FAdsFailToShowUseCase(activity)
                );
                interstitialManager.setActive(interstitialEnabled);
                break;
            case DEFAULT:
            default:
                interstitialManager = new InterstitialAd2(activity, adParams, this.listener,
                        getAdsEventReporter(activity), getFeatureProvider(adParams),
                        getConfiguredShowTime(adParams), getReportingThresholdUseCase(activity),
                        new FAdsFailToShowUseCase(activity)
                );
                break;
        }
    }

    /**
     * Unlike loadInterstitial, the module and ad unit are checked first, and an existing
     * controller is updated in place whatever ad unit it holds.
     */
    private void loadRewarded(Activity activity) {
        if (!isModuleInitialized()) {
            FAdsUtils.logIfDebug("rewarded can't be init. module didn't init");
            return;
        }
        if (!isModuleReady()) {
            FAdsUtils.logIfDebug("rewarded can't be init, AdMobSdk is not Initialized");
            return;
        }
        if (TextUtils.isEmpty(adParams.getAdUnitRewarded())) {
            FAdsUtils.logIfDebug("rewarded can't be init. adUnit is empty");
            return;
        }

        FAdsMediationManager.RewardedLoadMode type = getFeatureProvider(getAdParams())
                .isEnabled(AdsFeature.REWARDED_ADMOB_PRELOADING) ?
                RewardedLoadMode.ADMOB_PRELOADING : RewardedLoadMode.DEFAULT;

        if (rewardedManager != null) {
            rewardedManager.updateParams(adParams);
        } else {
            switch (type) {
                case ADMOB_PRELOADING:
                    FAdsUtils.logIfDebug("rewarded adMob preloading init called");
                    rewardedManager = new PreloadingRewardedController(activity, adParams, this.listener,
                            getAdsEventReporter(activity), getFeatureProvider(adParams),
                            getConfiguredShowTime(adParams),
                                new FAdsFailToShowUseCase(activity)
                    );
                    break;
                case DEFAULT:
                default:
                    FAdsUtils.logIfDebug("rewarded init called");
                    rewardedManager = new DefaultRewardedController(activity, adParams, this.listener,
                            getAdsEventReporter(activity), getFeatureProvider(adParams),
                            getConfiguredShowTime(adParams),
                                new FAdsFailToShowUseCase(activity)
                    );
                    break;
            }
        }
        // Without a connection the controller is built or updated but not activated;
        // restartRewarded still calls load afterwards.
        if (!FAdsConnectivity.isConnected()) {
            return;
        }
        rewardedManager.setActive(initEnabled);
    }



    /**
     * Starts two paths at once: the custom-timeout helper, whose callback may run initializeSdk
     * early, and the AdMob initialization, whose callback is moved to the main thread before
     * onAdMobInitialized runs.
     */
    private void initAdMobSdk(Activity activity) {
        getBidHelper(activity)
                .start(() -> applyCustomTimeout(activity));
        AdNetworkExtras.INSTANCE.initialize(activity, listener, getAdParams(), (initializationStatus -> {
            getTimer(activity).runOnMainThread(() -> {
                onAdMobInitialized(activity, initializationStatus);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        }));
    }

    /**
     * Every bridge gets isLogEnabled, which returns adParams.isEventAssert. Throwable is
     * caught so a missing adapter doesn't abort initialization, but the first failure skips the
     * bridges after it.
     */
    private void setLogInternal() {
        try {
            VerboseLogBridge.INSTANCE.setLogEnabled(this.isLogEnabled());
            FAdsV4InMobiAdapter.INSTANCE.setLogEnabled(this.isLogEnabled());
            SdkLogBridge.INSTANCE.setLogEnabled(this.isLogEnabled());
            AdapterLogBridge.INSTANCE.setLogEnabled(this.isLogEnabled());
            NetworkLogBridge.INSTANCE.setLogEnabled(this.isLogEnabled());
            ActivityLogBridge.INSTANCE.setLogEnabled(this.getCurrentActivityInstance(), this.isLogEnabled());
        } catch (NoClassDefFoundError e) {
            FAdsUtils.logIfDebug("setLogInternal: NoClassDefFoundError onError: " + e.getLocalizedMessage());
        } catch (Throwable t) {
            FAdsUtils.logIfDebug("setLogInternal: onError: " + t.getLocalizedMessage());
        }
    }

    /**
     * Delegates to isModuleInitialized; both names read the same moduleInitialized flag.
     */
    private boolean isModuleReady() {
        return isModuleInitialized();
    }

    /**
     * Registered as the interstitial close callback: clears show state, destroys and rebuilds the
     * controller, then hides the banner for the protection period.
     */
    private void reloadInterstitial() {
        if (interstitialManager != null) {
            interstitialManager.resetShowState();
            restartInterstitial();
            scheduleProtectionTimeout();
        }
    }

    /**
     * Opens the ad inspector 5000 ms later, only when the feature flag is on and an activity is
     * given.
     */
    private void scheduleAdInspector(Activity activity) {
        if (activity != null && getFeatureProvider(getAdParams())
                .isEnabled(AdsFeature.IS_AD_INSPECTOR_ENABLED)) {
            getTimer(activity).runDelayed(() -> {
                openAdInspector(activity);
                return Unit.INSTANCE;
            }, 5000L);
        }
    }

    /**
     * Synchronized like getFeatureProvider and setListener; it returns the final params field.
     */
    private synchronized FAdsParams getAdParams() {
        return adParams;
    }

    /**
     * This is built once from the three reporters, and onDestroyAd drops it with them. setListener
     * updates those reporters but not the listener passed to withListener here.
     */
    private ReportingSink getAdsEventReporter(@NonNull Activity activity) {
        if (reportingSink == null) {
            // Each reporter is built with this activity if it does not yet exist; the composite
            // keeps this order: network, interstitial, banner.
            EventReporter[] reporters = {
                    getNetworkReporter(activity),
                    getInterstitialReporter(activity),
                    getBannerReporter(activity)
            };
            reportingSink = new CompositeEventReporter(reporters).withListener(listener);
        }
        return reportingSink;
    }

    /**
     * Rewarded counterpart of reloadInterstitial, registered through subscribeRewardedRetry when a
     * rewarded ad is shown.
     */
    private void reloadRewarded() {
        if (rewardedManager != null) {
            rewardedManager.resetShowState();
            restartRewarded();
            scheduleProtectionTimeout();
        }
    }

    private void unsubscribeInterstitial() {
        try {
            if (interstitialManager != null) {
                interstitialManager.destroy();
            }
            interstitialManager = null;
            FAdsUtils.logIfDebug("interstitialUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.logIfDebug("interstitialUnsubscribe " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds missing pieces, reattaches a detached container, points the controller at this
     * activity, and resumes it unless the controller reports a pause.
     */
    private void showOrRefreshBanner(Activity activity) {
        if (bannerManager == null || bannerContainer == null) {
            loadBanner(activity);
        }

        if (bannerContainer != null && bannerContainer.getParent() == null) {
            addBannerToLayout(activity);
        }

        if (bannerManager != null) {
            if (bannerManager.getActivity() != null && !bannerManager.getActivity().equals(activity)) {
                addBannerToLayout(activity);
            }

            bannerManager.setActivity(activity);
            tryShowBannerAfterPause(bannerManager);
        }
    }

    /**
     * markInitStarted runs before the listener check, so isModuleInitialized turns true even when
     * this method returns early for a null listener.
     */
    private void initializeSdk(Activity activity) {
        FAdsUtils.logIfDebug("FAds Module version: " + FAdsAdmob.MODULE_VERSION);
        FAdsUtils.logIfDebug("FAds AdMob version: " + MobileAds.getVersion());
        if (getAdParams().isEventAssert()) {
            getNetworkUtils().enable();
        }

        markInitStarted();
        scheduleDelayedInit(activity);
        try {
            setLogInternal();
        } catch (Exception e) {
            FAdsUtils.logIfDebug("setLogInternal error " + e.getLocalizedMessage());
        }

        // Without a listener nothing below runs: no lifecycle callbacks, no ad loading and no
        // initialized callback.
        if (listener == null) {
            FAdsUtils.logIfDebug("FAds initialization error: listener is null. Use setListener before initialization");
            return;
        }
        FAdsUtils.logIfDebug("FAds initialized, canCollectPersonalInformation: " + consentStore.canCollectPersonalInformation());
        FAdsUtils.logIfDebug("FAds ccpaOptOut: " + consentStore.isCcpaOptOut());
        FAdsUtils.logIfDebug("FAds isConsentAgree: " + consentStore.isConsentAgree());
        FAdsUtils.logIfDebug("Is consent granted: " + consentStore.isConsentAgree());
        // Consent setup and preference initialization happen before initInternal so the
        // controllers start with them in place.
        ConsentInitializer.setUp(this.listener, this.adParams);
        registerLifecycleCallbacks(activity);
        FAdsUtils.initPrefs(activity);

        if (isModuleReady()) {
            initInternal(activity);
        } else {
            FAdsUtils.logIfDebug("waiting for AdMobSdk initialization...");
        }

        // The initialized callback fires after the formats have been started, and the consent form
        // and ad inspector are scheduled after it.
        listener.FAdsAdMobInitialized();
        if (adParams.isConsentFormEnabled()) {
            ConsentFormHelper.showIfRequired(activity, getTimer(activity), this.listener);
        }
        scheduleAdInspector(activity);
    }

    private BannerEventReporter getBannerReporter(@NonNull Activity activity) {
        if (bannerReporter == null) {
            bannerReporter = new BannerEventReporter(getTimer(activity), getLoadListener(activity), adParams);
            bannerReporter.setListener(listener);
        }
        return bannerReporter;
    }

    /**
     * Priority is banner, then interstitial, then rewarded; null when none holds an activity.
     * Lifecycle handling, restarts and CCPA refreshes all depend on this choice.
     */
    private Activity getCurrentActivityInstance() {
        if (bannerManager != null && bannerManager.getActivity() != null) {
            return bannerManager.getActivity();
        } else if (interstitialManager != null && interstitialManager.getActivity() != null) {
            return interstitialManager.getActivity();
        } else if (rewardedManager != null && rewardedManager.getActivity() != null) {
            return rewardedManager.getActivity();
        } else
            return null;
    }

    private void notifyFullscreenEnded(Activity activity) {
        if (!this.isSameActivity(activity)) {
            ListenerUtils.callListener(
                    this.listener,
                    FAdsAdmobMediationListener::FAdsEndedFullscreen
            );
        }
    }

    /**
     * Deactivates before destroying so the controller stops before teardown; the field is nulled
     * only if destroy does not throw.
     */
    private void unsubscribeRewarded() {
        try {
            if (rewardedManager != null) {
                rewardedManager.setActive(false);
                rewardedManager.destroy();
            }
            rewardedManager = null;
            FAdsUtils.logIfDebug("rewardedUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.logIfDebug("rewardedUnsubscribe " + e.getLocalizedMessage());
        }
    }

    /**
     * Public and lazily created; the first caller fixes it to the main looper regardless of the
     * calling thread.
     */
    public Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private BannerStrategy getBannerStrategy(FAdsParams inputParam) {
        if (bannerStrategy == null) {
            bannerStrategy = new DefaultBannerStrategy(inputParam);
        }
        return bannerStrategy;
    }

    /**
     * The activity is read before unsubscribing because getCurrentActivityInstance may take it
     * from the interstitial controller that is about to be destroyed.
     */
    private void restartInterstitial() {
        try {
            Activity activity = getCurrentActivityInstance();
            unsubscribeInterstitial();
            if (activity != null) {
                FAdsUtils.logIfDebug("interstitial restartInterstitial");
                loadInterstitial(activity);
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("interstitial restartInterstitial error: " + e.getLocalizedMessage());
        }
    }

    private void notifyCcpa(@Nullable Activity activity) {
        if (activity != null) {
            FAdsUtils.updateConnectionType(activity, getTimer(activity), true);
        }
    }

    /**
     * Compares class canonical names, not instances: two instances of one activity class count as
     * the same. A null activity gives an empty name, and a class without a canonical name gives
     * null, so both yield false.
     */
    private boolean isSameActivity(@Nullable Activity activity) {
        String nameActivity = "";
        if (activity != null) {
            nameActivity = activity.getClass().getCanonicalName();
        }
        return nameActivity != null && getCurrentActivityInstance() != null &&
                nameActivity.equals(getCurrentActivityInstance().getClass().getCanonicalName());
    }

    private void initBannerIfEnabled(Activity activity) {
        if (bannerEnabled) {
            FAdsUtils.logIfDebug("FAds initialization banner, flag bannerEnabled: " + bannerEnabled + " activity: " + activity);
            if (activity != null) {
                loadBanner(activity);
            }
        }
    }

    /**
     * Used before every full-screen show and reload: with banners enabled it pauses and hides the
     * banner, then resetBannerPauseMode runs 3500 ms later on the main handler.
     */
    private void scheduleProtectionTimeout() {
        if (bannerEnabled) {
            if (bannerManager != null) {
                bannerManager.setPauseMode(true);
                bannerManager.setBannerVisibility(View.GONE);
            }
            getMainHandler().postDelayed(this::resetBannerPauseMode, 3500L);
        }
    }

    /**
     * As in restartInterstitial, the activity is captured first; reloadRewardedIfNeeded is needed
     * because loadRewarded itself never calls load.
     */
    private void restartRewarded() {
        try {
            Activity activity = getCurrentActivityInstance();
            unsubscribeRewarded();
            if (activity != null) {
                FAdsUtils.logIfDebug("rewarded restartRewarded");
                loadRewarded(activity);
                reloadRewardedIfNeeded();
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("rewarded restartRewarded error: " + e.getLocalizedMessage());
        }
    }

    private void reloadRewardedIfNeeded() {
        if (rewardedEnabled && rewardedManager != null) {
            FAdsUtils.logIfDebug("rewarded load called");
            rewardedManager.load();
        }
    }

    private boolean isRewardedShowing() {
        if (rewardedManager == null) {
            return false;
        } else {
           return rewardedManager.isShowing();
        }
    }

    /**
     * Overwrites the stored banner size with one built for the current tablet state and the given
     * adaptive choice.
     */
    private void applyAdaptiveSetting(Activity activity, boolean isAdaptive) {
        FAdsBannerSize bannerSize = AdNetworkExtras.INSTANCE.createBannerSize(activity, isTablet(activity), isAdaptive);
        adParams.setFAdsBannerSize(bannerSize);
    }

    @ColorInt
    private  int getAdaptiveBackgroundColor() {
        // Zero, which is fully transparent, is returned when the stored color is 0 or when
        // splitting it into components throws.
        int colorResult = 0;
        try {
            int adaptiveBackgroundColorValue = adParams.getBannerBackgroundColor();
            int[] colors = FAdsUtils.colorToComponents(adaptiveBackgroundColorValue);
            if (adaptiveBackgroundColorValue != 0) {
                // The four components are passed to Color.argb in the order colorToComponents
                // returns them: alpha, red, green, blue.
                colorResult =
                        Color.argb(colors[0], colors[1], colors[2], colors[3]);
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("banner getAdaptiveBGColor error: " + e.getLocalizedMessage());
        }
        return colorResult;
    }

    /**
     * A tablet-sized screen or an explicit tablet flag of true gives true. A null flag counts as
     * not a tablet.
     */
    public final boolean isTablet(@NonNull Activity activity) {
        return AdNetworkExtras.INSTANCE.isTabletScreen(activity) || tablet != null && tablet;
    }

    /**
     * Runs on the main handler after initialize has parsed the config. All-empty ad units are only
     * logged; initialization continues.
     */
    private void initWithAdUnits(Activity activity, String abGroup, boolean isCashed) {

        FAdsUtils.logIfDebug("Try to initialize with adUnits:" +
                "\nbanner: " + adParams.getAdUnitBanner() +
                "\ninterstitial: " + adParams.getAdUnitInterstitial() +
                "\nrewarded: " + adParams.getAdUnitRewarded()
        );
        if (TextUtils.isEmpty(adParams.getAdUnitBanner()) &&
                TextUtils.isEmpty(adParams.getAdUnitInterstitial()) &&
                TextUtils.isEmpty(adParams.getAdUnitRewarded())) {

            FAdsUtils.logIfDebug("All adUnits are empty!!! ");

        }
        AdNetworkExtras.INSTANCE.applyPrivacySettings(activity, adParams);

        if (listener != null) {
            HashMap<String, String> params = FAdsUtils.initParams(activity, abGroup, adParams);
            // isCashed is the defaultConfig flag from initialize, so a bundled config reports
            // ok_cache and a supplied source reports ok_downloaded.
            params.put("state", isCashed ? "ok_cache" : "ok_downloaded");
            listener.FAdsEvent("ad_initialized", params, EventPriority.DEFAULT.getValue());
        } else {
            FAdsUtils.logDebug("Important error, listener is null.");
        }

        try {
            // A missing Audience Network library raises NoClassDefFoundError, which is caught
            // separately so it cannot abort initialization.
            if (adParams.isLimitedDataUse()) {
                AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
            } else {
                AdSettings.setDataProcessingOptions(new String[]{});
            }
        } catch (NoClassDefFoundError e) {
            FAdsUtils.logIfDebug("Facebook NoClassDefFoundError onError: " + e.getLocalizedMessage());
        } catch (Exception e) {
            FAdsUtils.logIfDebug("AdSettings setDataProcessingOptions error " + e.getLocalizedMessage());
        }


        startInitialization(activity);
    }

    /**
     * Any Throwable from the rebuild is logged on the main thread instead of propagating into the
     * main looper.
     */
    private void recreateBannerOnMainThread(Activity activity) {
        getTimer(activity).runOnMainThread(
                () -> {
                    try {
                        recreateBanner(activity);
                    } catch (Throwable t) {
                        FAdsUtils.logIfDebug("applyAdaptiveBanner error: " + t.getLocalizedMessage());
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Example: banner enabled and connected while an interstitial is showing takes the second
     * branch, so the banner is unpaused but stays hidden. It becomes visible again only when no
     * full-screen ad is showing and bannerShown is set.
     */
    private void resetBannerPauseMode() {
        if (bannerEnabled && bannerManager != null && FAdsConnectivity.isConnected()
                && !isInterstitialShowing() && !isRewardedShowing()) {

            bannerManager.setPauseMode(false);
            if (bannerShown) {
                bannerManager.setBannerVisibility(View.VISIBLE);
            }
        } else if (bannerEnabled && bannerManager != null && FAdsConnectivity.isConnected()) {
            bannerManager.setPauseMode(false);
            FAdsUtils.logIfDebug("banner reset custom pause mode ");
        } else {
            FAdsUtils.logIfDebug("banner can't reset custom pause mode ");
        }
    }

    /**
     * Synchronized so concurrent first calls build one provider; the argument matters only on the
     * first call.
     */
    private synchronized FeatureFlagProvider getFeatureProvider(@NonNull FAdsParams adParams) {
        if (featureProvider == null) {
            featureProvider = new AdsFeatureFlagProvider(adParams);
        }
        return featureProvider;
    }

    /**
     * Built once with the listener, flags, params and timer current at that moment.
     */
    private CustomTimeoutInitUseCase getBidHelper(Activity activity) {
        if (waterfallHelper == null) {
            waterfallHelper = new DefaultCustomTimeoutInitUseCase(listener, getFeatureProvider(getAdParams()), getAdParams(), getTimer(activity));
        }
        return waterfallHelper;
    }

    private PrepareParamsForEventUseCase getBannerTimeoutHelper() {
        if (bannerTimeoutHelper == null) {
            bannerTimeoutHelper = new DefaultPrepareParamsForEventUseCase(getFeatureProvider(getAdParams()), getAdParams(), getConsentStore());
        }
        return bannerTimeoutHelper;
    }

    /**
     * The listener is registered before tracking starts, so the first tracked state change reaches
     * applyCcpaFromActivity.
     */
    private void attachActivity(Activity activity) {
        ActivityTracker tracker = this.getActivityTracker(activity);
        tracker.addListener(activity, connectionRefreshListener);
        tracker.startTracking(activity);
    }

    private boolean isInterstitialShowing() {
        if (interstitialManager == null) {
            return false;
        } else {
            return interstitialManager.isShowing();
        }
    }
    /**
     * The parameter shadows the field; recreation needs banners enabled and a different ad unit
     * than the controller holds.
     */
    private void recreateBannerIfChanged(Activity activity, @NonNull BannerController bannerManager) {
        if (bannerEnabled && bannerManager.isAdUnitChanged(adParams.getAdUnitBanner())) {
            FAdsUtils.logIfDebug("recreate the banner in case new FAdsParams");
            recreateBanner(activity);
        }
    }

    /**
     * A paused controller is left alone; otherwise the container is forced visible unless the
     * controller reports isNeedOnScreen, and the controller is resumed.
     */
    private void tryShowBannerAfterPause(BannerController bannerManager) {
        FAdsUtils.logIfDebug("tryToShowBannerAfterPause, isBannerPause: " + bannerManager.isPaused());
        if (!bannerManager.isPaused()) {
            FAdsUtils.logIfDebug("tryToShowBannerAfterPause isPossibleShowBanner: true");
            if (!bannerManager.isNeedOnScreen()) {
                FAdsUtils.logIfDebug("tryToShowBannerAfterPause isNeedOnScreen: false");
                bannerManager.setContainerVisibility(View.VISIBLE);
            }
            bannerManager.onResume();
        } else {
            FAdsUtils.logIfDebug("try to bannerShowInternal after pause ");
        }
    }

    /**
     * Replays only a pending request; with bannerShown false it logs and does nothing.
     */
    private void showBannerIfNeeded(Activity activity, String tag, String key) {
        if (bannerShown) {
            showBanner(activity, tag, key);
        }
        FAdsUtils.logIfDebug("FAds showBannerIfNeed: " + bannerShown);
    }

    /**
     * Sets both flags before any SDK work so that the timeout and SDK callbacks see
     * timeoutProtection set. With BidMachine enabled, AdMob setup waits for its completion
     * callback.
     */
    private void startInitialization(Activity activity) {
        FAdsUtils.logIfDebug("FAds initializing...");
        sdkInitPending = true;
        timeoutProtection = true;
        initPubmaticSdk();

        if (getFeatureProvider(adParams).isEnabled(AdsFeature.IS_BID_MACHINE_ENABLE)) {
            BidMachineInitializer.INSTANCE.initialize(
                    activity,
                    getAdParams(),
                    getFeatureProvider(getAdParams()),
                    () -> startAdMobSetup(activity)
            );
        } else {
            initAdMobSdk(activity);
        }
    }

    // With the custom timeout enabled, initialization may already have run when the timeout fired.
    private void onAdMobInitialized(Activity activity, InitializationStatus status) {
        if (getBidHelper(activity).isEnabled()) {
            if (timeoutProtection) {
                initializeSdk(activity);
                timeoutProtection = false;
            }
        } else {
            initializeSdk(activity);
        }
        // The helper learns the initialization status in every case, including when initializeSdk
        // was skipped because the timeout already ran it.
        getBidHelper(activity).onInitialized(status);
    }

    /**
     * Like the feature provider, the params argument is used only when the tracker is first built.
     */
    private BackgroundTimeTrackingUseCase getConfiguredShowTime(FAdsParams params) {
        if (revenueProvider == null) {
            revenueProvider = new DefaultBackgroundTimeTrackingUseCase(listener, getFeatureProvider(params), params);
        }
        return revenueProvider;
    }

    private NetworkEventReporter getNetworkReporter(@NonNull Activity activity) {
        if (networkReporter == null) {
            networkReporter = new NetworkEventReporter(getTimer(activity), getLoadListener(activity), adParams);
            networkReporter.setListener(listener);
        }
        return networkReporter;
    }

    /**
     * Consent is pushed to third-party SDKs unless the disabling flag is on or no activity is
     * given.
     */
    private void passConsentToSdks(Activity activity, ConsentState fAdsConsentStore) {
        if (!getFeatureProvider(adParams)
                .isEnabled(AdsFeature.SHOULD_DISABLE_CONSENT_INIT_SDK)
                && activity != null) {
            ConsentBridge.INSTANCE.passConsent(activity, fAdsConsentStore);
            FAdsUtils.logIfDebug("Pass consent to third party SDKs: isConsentAgree - " + fAdsConsentStore.isConsentAgree() + ", ccpaOptOut - " + fAdsConsentStore.isCcpaOptOut());
        }
    }

    private void setBlockedNetwork(String network) {
        bannerContainer.setUpBlockedNetwork(network);
    }

    public void openAdInspector(Activity activity) {
        AdNetworkExtras.INSTANCE.openAdInspector(activity);
    }

    /**
     * Called at the start of initializeSdk; this is the only place moduleInitialized becomes true.
     */
    public void markInitStarted() {
        this.sdkInitPending = false;
        this.moduleInitialized = true;
    }

    /**
     * The stored ccpa_apply is only ever set to true here; passing false never clears it. Example:
     * stored true and isApply false still give ccpaApply true. With a null activity, only
     * isApply counts.
     */
    public void applyCcpaConsent(Activity activity, boolean isApply) {
        boolean flag = false;
        if (activity != null) {
            // The stored flag is read before any write, so it reflects earlier calls; the result
            // is their OR.
            flag = FAdsUtils.readBool(activity, "ccpa_apply");
            if (isApply) {
                FAdsUtils.storeBool(activity, "ccpa_apply", true);
            }
        }
        adParams.setCcpaApply(isApply || flag);
    }

    /**
     * Event asserts force logging on. Example: enabled false with event asserts on stores true.
     */
    public void setLogEnabled(boolean enabled) {
        adParams.setLogEnabled(enabled || adParams.isEventAssert());
        setLogInternal();
    }

    /**
     * Synchronized; passing null, as onDestroyAd does, clears the listener on the interstitial and
     * banner controllers and the three reporters.
     */
    public final synchronized void setListener(FAdsAdmobMediationListener listener) {
        this.listener = listener;
        if (interstitialManager != null) {
            interstitialManager.setListener(listener);
        }
        if (bannerManager != null) {
            bannerManager.setListener(listener);
        }
        if (networkReporter != null) {
            networkReporter.setListener(listener);
        }
        if (interstitialReporter != null) {
            interstitialReporter.setListener(listener);
        }
        if (bannerReporter != null) {
            bannerReporter.setListener(listener);
        }
    }

    public void setAdjustEventToken(String key, String value) {
        CustomTargeting.INSTANCE.put(key, value);
    }

    /**
     * Builds the interstitial reporter if it does not exist yet.
     */
    public double getReportedValue(Activity activity) {
        return getInterstitialReporter(activity).getReportedValue();
    }

    public boolean isInitializedPublic() {
        return isModuleInitialized();
    }

    public boolean isSuperDisabled() {
        return this.destroyed;
    }

    public boolean isModuleInitialized() {
        return this.moduleInitialized;
    }

    /**
     * Keeps the field and params in step; isTablet reads the field while params carry it to the
     * rest of the module.
     */
    public synchronized void setTablet(Boolean tablet) {
        this.tablet = tablet;
        adParams.setTablet(tablet);
    }

    /**
     * Only a false-to-true change loads; true-to-true does nothing, and any false call
     * unsubscribes, even when already disabled.
     */
    public void setInterstitialEnabled(Activity activity, boolean enable) {
        if (!interstitialEnabled && enable) {
            this.interstitialEnabled = enable;
            loadInterstitial(activity);
        } else if (!enable) {
            this.interstitialEnabled = enable;
            unsubscribeInterstitial();
        }
    }

    /**
     * Same transitions as setInterstitialEnabled, with an explicit load after the controller is
     * built.
     */
    public void setRewardedEnabled(Activity activity, boolean enable) {
        if (!rewardedEnabled && enable) {
            this.rewardedEnabled = enable;
            loadRewarded(activity);
            reloadRewardedIfNeeded();
        } else if (!enable) {
            this.rewardedEnabled = enable;
            unsubscribeRewarded();
        }
    }

    /**
     * The variable arguments are passed through unchanged; params decides which entries are
     * interstitial and rewarded units.
     */
    public void setAdUnits(@Nullable String banner, @Nullable String... interstitialAndOrRewarded) {
        FAdsParams params = this.adParams;
        if (params != null) {
            params.setAdUnitTagAndUnits(banner, interstitialAndOrRewarded);
        }
    }

    /**
     * Same transitions as the other format toggles: disabling also hides and detaches the banner
     * and destroys its controller.
     */
    public void setBannerEnabled(Activity activity, boolean enable) {
        if (!bannerEnabled && enable) {
            bannerEnabled = enable;
            loadBanner(activity);
        } else if (!enable) {
            bannerEnabled = enable;
            unsubscribeBanner();
        }
    }

    /**
     * Reports adaptive only while a banner controller exists and both the user and config flags
     * are on.
     */
    public boolean isAdaptiveBanner() {
        boolean isBannerFromConfig = getFeatureProvider(getAdParams())
                .isEnabled(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        boolean isBannerFromUser = getFeatureProvider(getAdParams())
                .isEnabled(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);
        return bannerManager != null && isBannerFromUser && isBannerFromConfig;
    }

    public void setUserId(@Nullable String userId) {
        this.adParams.setUserId(userId);
    }

    /**
     * Returns silently when nothing is loaded. The banner is paused and the close callback
     * registered before show, so the reload runs after the ad closes.
     */
    public void showRewardedWithTags(@Nullable String tag, @Nullable String key) {
        if (rewardedManager != null && rewardedManager.isLoaded()) {
            if (rewardedManager.isShowing() || isInterstitialShowing()) {
                FAdsUtils.logIfDebug("error: rewarded or interstitial show already called ");
                return;
            }
            rewardedManager.setShowCalled(true);
            scheduleProtectionTimeout();
            subscribeRewardedRetry();
            rewardedManager.show(tag, key);
        }
    }

    /**
     * Negative values are ignored; zero is stored.
     */
    public void setRefreshInterval(int intervalSeconds) {
        if (intervalSeconds >= 0) {
            getConsentStore().setRefreshInterval(intervalSeconds);
        }
    }

    /**
     * This returns a FAdsReadyState code and shows nothing. Checks run in order:
     * module, controller, enabled flag, ad unit, interstitial delay, rewarded delay twice, then
     * load state. The params map only feeds log lines.
     */
    public int getInterstitialReadyState() {
        // elapsedRealtime is monotonic milliseconds; each delay check compares this difference
        // with the configured delay and logs it in whole seconds.
        long millis = SystemClock.elapsedRealtime();
        HashMap<String, String> params = new HashMap<>();
        if (!isModuleInitialized()) {
            FAdsUtils.logIfDebug("interstitial can't be shown. module didn't init");
            return FAdsReadyState.READY_STATE_ERROR;
        }
        if (interstitialManager == null) {
            FAdsUtils.logIfDebug("interstitial can't be shown. interstitial didn't initialize");
            if (getCurrentActivityInstance() != null) {
                Activity mainActivity = getCurrentActivityInstance();
                params.put("connection", FAdsConnectivity.getConnectionName(mainActivity, false));
            }
            return FAdsReadyState.READY_STATE_ERROR;
        } else {

            if (!interstitialEnabled) {
                FAdsUtils.logIfDebug("interstitial can't be shown. module disabled");
                return FAdsReadyState.READY_STATE_ERROR;
            }
            if (TextUtils.isEmpty(adParams.getAdUnitInterstitial())) {
                FAdsUtils.logIfDebug("interstitial can't be show. adUnit is empty");
                return FAdsReadyState.READY_STATE_ERROR;
            }
            // Example: last show at 100000, now 110000, delay 30000 and not showing: 10000 is
            // below 30000, so the delay state is returned with time 10 logged.
            if (millis - interstitialManager.getLastShowTime() < adParams.getDelayInterstitial() &&
                    !interstitialManager.isShowing()) {
                params.put("time",   "" + (millis- interstitialManager.getLastShowTime()) / 1000);
                FAdsUtils.logWithParams("interstitial skip by inter delay", params);
                return FAdsReadyState.READY_STATE_DELAY_INTERSTITIAL;
            }
            // The rewarded controller's own delay check comes first, then the params delay
            // measured from its last show time.
            if (rewardedManager != null && !rewardedManager.isDelayPassed()) {
                params.put("time",  "" + (millis - rewardedManager.getLastShowTime()) / 1000);
                FAdsUtils.logWithParams("interstitial skip by rewarded delay", params);
                return FAdsReadyState.READY_STATE_DELAY_REWARDED;
            }
            if (rewardedManager != null && millis - rewardedManager.getLastShowTime() < adParams.getDelayRewarded()) {
                params.put("time",  "" + (millis- rewardedManager.getLastShowTime()) / 1000);
                FAdsUtils.logWithParams("interstitial skip by rewarded delay", params);
                return FAdsReadyState.READY_STATE_DELAY_REWARDED;
            }
            // A loaded interstitial still reports something presented while an enabled rewarded ad
            // is showing.
            if (interstitialManager.isLoaded() || interstitialManager.isShowing()) {
                if (!interstitialManager.isLoaded() && interstitialManager.isShowing()) {
                    FAdsUtils.logIfDebug("interstitial state READY_STATE_SOMETHING_PRESENTED");
                    return FAdsReadyState.READY_STATE_SOMETHING_PRESENTED;
                } else if (rewardedEnabled && rewardedManager != null && interstitialManager.isLoaded() && rewardedManager.isShowing()) {
                    FAdsUtils.logIfDebug("interstitial state, but rewarded READY_STATE_SOMETHING_PRESENTED");
                    return FAdsReadyState.READY_STATE_SOMETHING_PRESENTED;
                } else if (interstitialManager.isLoaded()) {
                    FAdsUtils.logIfDebug("interstitial state READY_STATE_LOADED");
                    return FAdsReadyState.READY_STATE_LOADED;
                } else return FAdsReadyState.READY_STATE_NOT_CACHED;
            } else {
                if (getCurrentActivityInstance() != null) {
                    Activity mainActivity = getCurrentActivityInstance();
                    params.put("connection", FAdsConnectivity.getConnectionName(mainActivity, false));
                }
                FAdsUtils.logIfDebug("interstitial state READY_STATE_NOT_CACHED");
                return FAdsReadyState.READY_STATE_NOT_CACHED;
            }
        }
    }

    /**
     * Same gating order as getInterstitialReadyState without the delay checks.
     */
    public int getRewardedReadyState() {
        if (!isModuleInitialized()) {
            FAdsUtils.logIfDebug("rewarded can't be shown. module didn't init");
            return FAdsReadyState.READY_STATE_ERROR;
        }
        if (rewardedManager == null) {
            return FAdsReadyState.READY_STATE_ERROR;
        }
        if (!rewardedEnabled) {
            FAdsUtils.logIfDebug("rewarded can't be shown. module disabled");
            return FAdsReadyState.READY_STATE_ERROR;
        }
        if (TextUtils.isEmpty(adParams.getAdUnitRewarded())) {
            FAdsUtils.logIfDebug("rewarded can't be shown. adUnit is empty");
            return FAdsReadyState.READY_STATE_ERROR;
        }

        // A loaded rewarded ad reports something presented when it or an enabled interstitial is
        // showing, and loaded otherwise.
        if (rewardedManager.isLoaded() || rewardedManager.isShowing()) {
            if (rewardedManager.isLoaded() && rewardedManager.isShowing()) {
                FAdsUtils.logIfDebug("rewarded READY_STATE_SOMETHING_PRESENTED");
                return FAdsReadyState.READY_STATE_SOMETHING_PRESENTED;
            } else if (!rewardedManager.isLoaded() && rewardedManager.isShowing()) {
                FAdsUtils.logIfDebug("rewarded READY_STATE_SOMETHING_PRESENTED");
                return FAdsReadyState.READY_STATE_SOMETHING_PRESENTED;
            } else if (interstitialEnabled &&
                    interstitialManager != null &&
                    rewardedManager.isLoaded() && interstitialManager.isShowing()) {
                FAdsUtils.logIfDebug("rewarded state, but Interstitial READY_STATE_SOMETHING_PRESENTED");
                return FAdsReadyState.READY_STATE_SOMETHING_PRESENTED;
            } else if (rewardedManager.isLoaded()) {
                FAdsUtils.logIfDebug("rewarded READY_STATE_LOADED");
                return FAdsReadyState.READY_STATE_LOADED;
            } else return FAdsReadyState.READY_STATE_ERROR;
        } else {
                FAdsUtils.logIfDebug("rewarded READY_STATE_NOT_CACHED");
                return FAdsReadyState.READY_STATE_NOT_CACHED;
        }
    }

    /**
     * May rebuild the stored size and post a banner recreation as a side effect.
     */
    public int getBannerHeight(Activity activity) {
        return resolveBannerHeight(activity);
    }


    /**
     * Acts only on a detached container. The size is rebuilt when missing or when adaptive is off;
     * an adaptive size already stored is kept.
     */
    private void addBannerToLayout(Activity activity) {
        try {
            if (bannerContainer.getParent() == null) {
                FrameLayout.LayoutParams params;
                boolean isAdaptiveBannerEnabled = getFeatureProvider(getAdParams())
                        .isEnabled(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER)
                        && getFeatureProvider(getAdParams())
                        .isEnabled(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);

                if (getAdParams().getBannerSizeSafe() == null || !isAdaptiveBannerEnabled) {
                    applyAdaptiveSetting(activity, isAdaptiveBannerEnabled);
                }
                params = new FrameLayout.LayoutParams(
                        adParams.getBannerSizeSafe().getWidth(),
                        adParams.getBannerSizeSafe().getHeight()
                );
                // Centers the banner horizontally at the bottom of the content frame that
                // addContentView adds it to.
                params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                bannerContainer.setLayoutParams(params);

                // Only adaptive banners use the configured background color; others stay
                // transparent.
                int backgroundColor = isAdaptiveBannerEnabled ?
                        getAdaptiveBackgroundColor() : Color.TRANSPARENT;

                bannerContainer.setBackgroundColor(backgroundColor);
                activity.addContentView(bannerContainer, params);

                FAdsUtils.logIfDebug(
                        "banner addFrameLayout ok: " + params.bottomMargin +
                                "; " + params.width +
                                "; " + params.height
                );
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("banner addFrameLayout error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Registers reloadInterstitial as the close callback under the key interstitial; it does not
     * show anything itself.
     */
    private void showInterstitialIfNeeded() {
        if (interstitialManager != null) {
            interstitialManager.setOnClosedCallback("interstitial", this::reloadInterstitial);
        }
    }

    /**
     * The weak reference keeps the timer from holding the first activity alive after it is
     * destroyed.
     */
    private ActivityTimer getTimer(Activity activity) {
        if (timer == null) {
            timer = new ActivityTimerImpl(new WeakReference<>(activity));
        }
        return timer;
    }

    public enum RewardedLoadMode {
        ADMOB_PRELOADING, DEFAULT
    }

    public enum InterstitialLoadMode {
        ADMOB_PRELOADING, DEFAULT
    }

    /**
     * Reads the event-assert flag, not the log flag stored by setLogEnabled.
     */
    public boolean isLogEnabled() {
        return adParams.isEventAssert();
    }

    /**
     * Passes the flag to CustomTargeting as its opt-out value.
     */
    public void setAdjustInitialized(boolean initialized) {
        CustomTargeting.INSTANCE.setOptOut(initialized);
    }

    /**
     * Banners are paused; full-screen controllers are only deactivated, keeping their loaded
     * state.
     */
    public void pauseAds() {
        if (bannerManager != null) {
            bannerManager.onPause();
        }
        if (interstitialManager != null) {
            interstitialManager.setActive(false);
        }
        if (rewardedManager != null) {
            rewardedManager.setActive(false);
        }
    }

    /**
     * The rewarded controller gets the new activity even when initEnabled is false; everything
     * else resumes only when it is true.
     */
    public void resumeAds(Activity activity) {
        if (rewardedManager != null) {
            rewardedManager.setActivity(activity);
        }
        if (initEnabled) {
            if (bannerManager != null) {
                bannerManager.onResume();
                showBannerIfNeeded(activity, bannerTagOne, bannerTagTwo);
            }
            if (interstitialManager != null) {
                interstitialManager.setActive(true);
                interstitialManager.resume();
            }
            if (rewardedManager != null) {
                rewardedManager.setActive(true);
                rewardedManager.resume();
            }
        }
    }

    /**
     * Also called when a different activity starts, so pending protections do not outlive the
     * switch.
     */
    public void clearForOrientationChange() {
        if (interstitialManager != null) {
            interstitialManager.cancelProtection();
            FAdsUtils.logIfDebug("cancelProtectionInCaseNothingFullAdShown");
        }
        if (rewardedManager != null) {
            rewardedManager.cancelProtection();
        }
    }

    /**
     * Updates the shared consent object, passes it on to SDKs, then persists the choice under
     * consentGrantKey.
     */
    public void setConsent(Activity activity, boolean accepted) {
        if (accepted) {
            this.consentStore.grant();
            FAdsUtils.logIfDebug("Consent granted, invoked from api");
        } else {
            this.consentStore.revoke();
            FAdsUtils.logIfDebug("Consent granted, invoked from api: false");
        }
          this.passConsentToSdks(activity, this.consentStore);
        FAdsUtils.storeBool(activity, FAdsUtils.consentGrantKey, accepted);
        FAdsUtils.logIfDebug("Consent granted, saved info in storage");
    }


    /**
     * A null or empty source reads the bundled config file. The tablet flag is seeded from the
     * screen size only when it was not set earlier. An invalid config stops here before any SDK is
     * touched; the rest runs on the main handler.
     */
    public void initialize(Activity activity, String adUnitsSource, String minLevelStr, String environment) {
        boolean defaultConfig = adUnitsSource == null || adUnitsSource.isEmpty();
        String localAdUnits = (defaultConfig) ? FAdsUtils.readConfigFile(activity) : adUnitsSource;

        if (tablet == null) {
            setTablet(AdNetworkExtras.INSTANCE.isTabletScreen(activity));
        }
       attachActivity(activity);
        notifyCcpa(activity);

        // Fills adParams from the config text and sets the validity flag checked next.
        FAdsUtils.parseAdConfig(activity, adParams, localAdUnits, minLevelStr, environment, listener);

        if (!adParams.isInitialized()) {
            FAdsUtils.logDebug("Default config file corrupted");
            return;
        }
        // Deferred to the main handler so the rest of initialization runs after this call returns.
        FAdsUtils.postToHandler(getMainHandler(), () -> initWithAdUnits(activity, environment, defaultConfig));
    }
    /**
     * bannerShown is cleared even before initialization, so a later init will not replay an
     * earlier show request.
     */
    public void hideBanner() {
        bannerShown = false;
        if (!isModuleInitialized()) {
            return;
        }
        FAdsUtils.logIfDebug("banner hide called");
        hideBannerView();
    }

    private void hideBannerView() {
        if (bannerManager != null) {
            bannerManager.setContainerVisibility(View.GONE);
        }
    }

    /**
     * Order: hide, detach the view, drop the container, then destroy the controller; exceptions
     * are logged.
     */
    private void unsubscribeBanner() {
        try {
            hideBanner();
            removeBannerFromParent();
            bannerContainer = null;
            if (bannerManager != null) {
                bannerManager.destroy();
            }
            bannerManager = null;
            FAdsUtils.logIfDebug("bannerUnsubscribe ");
        } catch (Exception e) {
            FAdsUtils.logIfDebug("bannerUnsubscribe " + e.getLocalizedMessage());
        }
    }

    /**
     * The request and tags are saved before any check, so a refused call is replayed once the
     * module is ready and banners are enabled.
     */
    public void showBanner(Activity activity, @Nullable String tag, @Nullable String key) {
        this.bannerShown = true;
        this.bannerTagOne = tag;
        this.bannerTagTwo = key;

        if (!isModuleReady()) {
            FAdsUtils.logIfDebug("banner can't be added. module didn't init");
            return;
        }
        if (!bannerEnabled) {
            FAdsUtils.logIfDebug("banner can't be added. module disabled");
            return;
        }
        if (adParams.getAdUnitBanner().isEmpty()) {
            FAdsUtils.logIfDebug("banner can't be added. adUnit is empty");
            return;
        }
        FAdsUtils.logIfDebug("banner show called");
        if (listener != null) {
            showOrRefreshBanner(activity);
           // Stops when the controller could not be built or no size exists yet.
           if (bannerManager == null || this.adParams.getBannerSizeSafe() == null) return;
            bannerManager.setPlacement(tag);
            bannerManager.setExtraData(key);
            int width = adParams.getBannerSizeSafe().getWidth();
            int height = adParams.getBannerSizeSafe().getHeight();

            // The listener hears the position only when the container is attached, with the stored
            // width and height.
            if (bannerContainer != null && bannerContainer.getParent() != null) {
                listener.FAdsBannerPosition(bannerContainer, width, height);
            }
        }
    }

    /**
     * Returns silently when nothing is loaded or there is no connection; protection, tags and the
     * close callback are set before show.
     */
    public void showInterstitialWithTags(@Nullable String tag, @Nullable String key) {
      if (interstitialManager == null || !interstitialManager.isLoaded()
                || !FAdsConnectivity.isConnected()) {
        return;
      }
      if (interstitialManager.isShowing() || isRewardedShowing()) {
          FAdsUtils.logIfDebug("error: interstitial or rewarded show already called ");
          return;
      }
        interstitialManager.setShowCalled(true);
        scheduleProtectionTimeout();
        interstitialManager.setPlacement(tag);
        interstitialManager.setExtraData(key);
        showInterstitialIfNeeded();
        interstitialManager.show();
    }

    public void setBannerBackgroundColor(int color) {
        if (adParams != null) {
            adParams.setBannerBackgroundColor(color);
        }
    }

    /**
     * A null activity falls back to the current one. The shared consent store takes isApply
     * directly, while params also keep any stored ccpa_apply flag through applyCcpaConsent.
     */
    public void setCcpa(Activity activity, boolean isApply, boolean isOptOut) {
        FAdsUtils.logIfDebug("FAds setCCPA isApply, isOptOut: " + isApply + ", " + isOptOut);
        this.consentStore.setCcpaApply(isApply);
        this.consentStore.setCcpaOptOut(isOptOut);
        this.adParams.setCcpaOptOut(isOptOut);
        if (activity == null) {
            activity = this.getCurrentActivityInstance();
        }
        if (activity != null) {
            AdNetworkExtras.INSTANCE.applyPrivacySettings(activity, this.adParams);
        }
        this.applyCcpaConsent(activity, isApply);
    }

    /**
     * Seconds become milliseconds, truncated toward zero. Example: 2.5 gives 2500 and 0.0005 gives
     * 0.
     */
    public void setTimeouts(float bannerLevel, float timeoutLevel) {
        this.adParams.setInitTimeout((long)(bannerLevel * 1000.0f));
        this.adParams.setLoadTimeout((long)(timeoutLevel * 1000.0f));
    }

    /**
     * Tears down in order: interstitial, rewarded, banner controller, banner view, lifecycle
     * callbacks, then listeners and cached helpers. Afterwards moduleInitialized is false and
     * destroyed is true.
     */
    public void onDestroyAd(Activity activity) {
        try {
            if (interstitialManager != null) {
                interstitialManager.setActive(false);
                interstitialManager.destroy();
            }
            interstitialManager = null;
        } catch (Exception e) {
            FAdsUtils.logIfDebug("onDestroy mInterstitial error: " + e.getLocalizedMessage());
        }
        unsubscribeRewarded();
        try {
            if (bannerManager != null) {
                bannerManager.destroy();
            }
            bannerManager = null;
        } catch (Exception e) {
            FAdsUtils.logIfDebug("onDestroy banner error: " + e.getLocalizedMessage());
        }
        removeBannerFromParent();
        bannerContainer = null;
        try {
            if (lifecycleCallbacks != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("onDestroy lifecycleCallback error: " + e.getLocalizedMessage());
        }
        // Runs while the reporters still exist, so each of them drops the listener before the
        // fields are nulled.
        setListener(null);
        FAdsWaterfall.setEventListener(null);
        loadListener = null;
        networkReporter = null;
        interstitialReporter = null;
        bannerReporter = null;
        reportingSink = null;
        if (timer != null) {
            timer.clear();
        }
        timer = null;
        // Also clears module-wide state: the session cache, the connectivity manager and the
        // consent initializer.
        SessionCache.getInstance().clear();
        moduleInitialized = false;
        connectionRefreshListener = null;
        FAdsConnectivity.clearConnectivityManager();
        featureProvider = null;
        bannerTimeoutHelper = null;
        ConsentInitializer.reset();
        destroyed = true;
        FAdsUtils.logIfDebug("FAds destroyed");
    }

}
