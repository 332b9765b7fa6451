/*
 * Runs one AdMob AdView banner from setup through loading, clicks, paid impressions and teardown,
 * and reports each step as analytics events. The constructor picks the ad size, sets the ad unit
 * and attaches the click, load and paid listeners. load() first applies any pending params, then
 * builds an AdRequest with extras and passes it to a bidding adapter, which calls loadWithBuilder
 * to send the request. The listener callbacks update status flags, then clear and refill the
 * shared eventParams map before each event goes to the listener, reporter or event sender. Call
 * destroy() last; afterwards the view getters return null, 0 or GONE.
 */
package com.lanbezo.admobmediation.banner;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import network.NetworkNameResolver;
import e.AdNetworkExtras;
import app.mediation.adapters.AdLoader;
import app.mediation.adapters.BidMachineBannerAdapter;
import usecase.AdjustEvents;
import usecase.BackgroundTimeTrackingUseCase;
import usecase.PrepareParamsForEventUseCase;

import com.lanbezo.admobmediation.AdCallback;
import com.lanbezo.admobmediation.AdEventInfo;
import com.lanbezo.admobmediation.AdFormat;
import com.lanbezo.admobmediation.FAdsBannerSize;
import com.lanbezo.admobmediation.RetryPolicy;
import com.lanbezo.admobmediation.EventPriority;
import com.lanbezo.admobmediation.FAdsAdmobMediationListener;
import com.lanbezo.admobmediation.FAdsConnectivity;
import com.lanbezo.admobmediation.FAdsParams;
import com.lanbezo.admobmediation.FAdsUtils;
import com.lanbezo.admobmediation.FAdsWaterfall;
import com.lanbezo.admobmediation.ImpressionParamsBuilder;
import com.lanbezo.admobmediation.PrecisionMapper;
import com.lanbezo.admobmediation.featureprovider.AdsFeature;
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider;
import com.lanbezo.admobmediation.reporting.ReportingSink;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * State is held in plain fields with no synchronization, so the public methods and the AdView
 * callbacks all read and write the same flags. Subclasses can react to load results by overriding
 * onAdLoad and onAdFailedToLoad, which do nothing here.
 */
class BannerAdController {
    private FAdsAdmobMediationListener listener;
    private FAdsParams adParams;
    protected boolean isFirstLoad;
    /**
     * Read and written only through isReadyToLoad and setReadyToLoad, plus equals and hashCode;
     * the load path never checks it.
     */
    private boolean isAdReady;
    private FAdsBannerSize placementConfig;
    private boolean isVisible;
    /**
     * Cleared by each requestAd and set by a reported successful load; shouldSkipLoad reads it.
     */
    private boolean isAdapterReady;
    private boolean isLoading;
    private boolean isLoaded;
    private boolean isShowing;
    /**
     * Set by onAdFailedToLoad and cleared by each requestAd, so it marks that the current request
     * has failed; shouldSkipReport reads it.
     */
    private boolean isRequested;
    protected Activity activity;
    /**
     * Milliseconds since boot from elapsedRealtime at the last reported load, so changes to the
     * wall clock don't shift it.
     */
    protected long lastLoadTime;

    /**
     * Sent as "id" in every event; it keeps this placeholder text until regenerateRequestId first
     * runs.
     */
    protected String isRequestId = "not load yet";

    private AdView adView;

    @NonNull
    private final HashMap<String, String> eventParams = new HashMap<>();

    /**
     * Held until applyPendingParams swaps it into adParams, then set back to null so it is applied
     * only once.
     */
    @Nullable
    private FAdsParams pendingParams = null;
    /**
     * Starts true and is set false after the first load result, success or failure; apart from
     * that it is read only by equals and hashCode.
     */
    private boolean isAutoRefresh = true;
    private long refreshTime = 0;
    @Nullable
    private String placement = null;
    @Nullable
    private String tag = null;
    @Nullable
    private String creativeId = "";
    @Nullable
    private String adUnit = "";
    @Nullable
    private String network = "";
    @Nullable
    private String networkName = "";
    @Nullable
    private String packageName = "";
    private int adWidth = 0;
    private int adHeight = 0;
    /**
     * Set by setParams and cleared by either load callback; while it is set, load() keeps the
     * current params and leaves pendingParams waiting.
     */
    private boolean isRefreshPending = false;
    /**
     * Defaults to true. When false, requestAd makes a new request id and sends ad_banner_request,
     * and both skip checks can fire. When true, each load callback makes its own id instead and
     * the skip checks always return false.
     */
    private boolean isDisabled = true;
    private final ReportingSink eventReporter;
    /**
     * Starts from a 5000 base and the banner delays; success calls reset(), and applyPendingParams
     * replaces it.
     */
    private RetryPolicy timeout;
    private final PrepareParamsForEventUseCase featureConfig;
    private BackgroundTimeTrackingUseCase eventSender;

    @Nullable
    private AdCallback<String> callback;
    /**
     * Set by the caller and copied into events as "waterfallsStates"; this class never reads its
     * contents.
     */
    private String waterfallStates = "";

    private final FeatureFlagProvider featureProvider;
    /**
     * Bidding adapter that gets the request builder in loadAd and is cleaned up in destroy.
     */
    private final AdLoader waterfall = new BidMachineBannerAdapter();
    private final AtomicBoolean isAdaptive = new AtomicBoolean(false);

    /**
     * Last size chosen by createAdaptiveSize or createStandardSize; both store into it and return
     * it.
     */
    private AdSize adSize;

    public BannerAdController(
            @NonNull Activity activity,
            @NonNull FAdsParams params,
            ReportingSink eventReporter,
            PrepareParamsForEventUseCase featureConfig,
            FeatureFlagProvider featureProvider,
            BackgroundTimeTrackingUseCase eventSender) {
        this.activity = activity;
        this.adView = new AdView(activity);
        this.adParams = params;
        this.eventReporter = eventReporter;
        this.featureConfig = featureConfig;
        this.eventSender = eventSender;
        this.featureProvider = featureProvider;

        // Base delay in milliseconds; getTimeoutValue returns the same number when timeout is
        // null.
        long timeoutDuration = 5_000;
        this.timeout = new RetryPolicy(timeoutDuration, params.getBannerDelays());
        // May be null; createStandardSize falls back to BANNER in that case.
        this.placementConfig = params.getBannerSizeSafe();

        setupListeners();
        setVisibleFlag(true);
        // Must run before chooseAdSize on the next line, because the size choice reads isAdaptive.
        setupAdaptiveFlags();

        // The size and the ad unit are set once here, before any loadAd call; updateParams and
        // applyPendingParams later change placementConfig but never resize this view.
        this.adView.setAdSize(chooseAdSize());
        this.adUnit = params.getAdUnitBanner();
        this.adView.setAdUnitId(this.adUnit);
        setupLayerType(params.isHardwareAcceleration());
    }

    /**
     * Adaptive only when both feature flags are on; for example, user on and config off gives the
     * standard banner.
     */
    private void setupAdaptiveFlags() {
        boolean isUserAdaptive = featureProvider.isEnabled(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER);
        boolean isConfigAdaptive = featureProvider.isEnabled(AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        isAdaptive.set(isUserAdaptive && isConfigAdaptive);
        FAdsUtils.logIfDebug(isAdaptive() ? "Enable adaptive banner" : "Enable default banner");
    }

    private AdSize chooseAdSize() {
        return isAdaptive() ? createAdaptiveSize() : createStandardSize();
    }

    private void setupListeners() {
        this.adView.setOnPaidEventListener(this::onPaidEvent);
        this.adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // Builds the click payload; creative_id is added only when it is not empty.
                BannerAdController.this.eventParams.clear();
                BannerAdController.this.eventParams.put("id", BannerAdController.this.isRequestId);
                BannerAdController.this.eventParams.put("connection", FAdsConnectivity.getConnectionName(BannerAdController.this.activity, false));
                BannerAdController.this.eventParams.put("network", NetworkNameResolver.INSTANCE.resolve(BannerAdController.this.network));
                BannerAdController.this.eventParams.put("adUnit", BannerAdController.this.adUnit);
                BannerAdController.this.eventParams.put("placement", BannerAdController.this.getPlacement() == null ? "" : BannerAdController.this.getPlacement());
                BannerAdController.this.eventParams.put("tag", BannerAdController.this.getTag() != null ? BannerAdController.this.getTag() : "");
                FAdsUtils.putIfNotEmpty(BannerAdController.this.eventParams, "creative_id", BannerAdController.this.creativeId);
                FAdsUtils.addMediation(BannerAdController.this.eventParams);
                // eventSender is called before EVENT_ID, USER_ID and waterfallsStates are added
                // below, so only the debug log and the listener calls get those keys.
                BannerAdController.this.eventSender.logEvent("ad_banner_click", BannerAdController.this.eventParams);
                // A fresh UUID for each click, so two clicks on the same request id still give
                // different event ids.
                BannerAdController.this.eventParams.put("EVENT_ID", UUID.randomUUID().toString());
                BannerAdController.this.eventParams.put("USER_ID", BannerAdController.this.adParams.getUserId());
                BannerAdController.this.eventParams.put("waterfallsStates", BannerAdController.this.waterfallStates);
                FAdsUtils.logWithParams("banner clicked", BannerAdController.this.eventParams);
                if (listener != null) {
                    EventPriority priority = EventPriority.IMPORTANT;
                    String event = "ad_banner_click";
                    // Both the plain event and the Adjust-mapped event go out immediately with
                    // IMPORTANT priority and the same map.
                    listener.FAdsEventImmediately(event, BannerAdController.this.eventParams, priority.getValue());
                    listener.FAdsEventImmediatelyAdjust(AdjustEvents.adjustEventName(event),
                            BannerAdController.this.eventParams, priority.getValue());
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // Clearing the refresh flag lets the next load() apply pending params; setting
                // isRequested makes shouldSkipReport drop a late onAdLoaded for this request while
                // request events are enabled.
                isRefreshPending = false;
                isRequested = true;
                if (isDisabled) {
                    // With request events disabled, each result gets its own id, because requestAd
                    // did not make one.
                    regenerateRequestId();
                }
                isLoading = false;

                BannerAdController.this.eventParams.clear();
                BannerAdController.this.eventParams.put("id", BannerAdController.this.isRequestId);
                BannerAdController.this.eventParams.put("connection", FAdsConnectivity.getConnectionName(BannerAdController.this.activity, false));
                // The message is cut by truncateTo100 and the numeric code is sent as a string.
                BannerAdController.this.eventParams.put("error", FAdsUtils.truncateTo100(loadAdError.getMessage()));
                BannerAdController.this.eventParams.put("error_code", String.valueOf(loadAdError.getCode()));
                BannerAdController.this.eventParams.put("adUnit", BannerAdController.this.adUnit);
                BannerAdController.this.eventParams.put("waterfallsStates", BannerAdController.this.waterfallStates);

                FAdsUtils.addMediation(BannerAdController.this.eventParams);
                // Response info is null here because the load failed; the latency figures come
                // from the banner latency waterfall.
                FAdsWaterfall.setUpLatency(BannerAdController.this.listener, null, FAdsWaterfall.getBannerLatencyWaterfall(), BannerAdController.this.eventParams);
                FAdsWaterfall.calculateBannerTimeWaterfall(BannerAdController.this.activity, false, loadAdError.getMessage());
                FAdsUtils.logWithParams("banner failed to load.", BannerAdController.this.eventParams);
                FAdsWaterfall.printWaterfallInfo(loadAdError.getResponseInfo());
                if (listener != null) {
                    listener.FAdsEvent("ad_banner_failed", eventParams, EventPriority.DEFAULT.getValue());
                }

                if (isAutoRefresh) {
                    isAutoRefresh = false;
                }

                FAdsWaterfall.setBannerTimeWaterfall();
                // The subclass hook runs last, after the flags, events and waterfall timing have
                // been updated.
                BannerAdController.this.onAdFailedToLoad();
            }

            @Override
            public void onAdLoaded() {
                // Cleared before the skip checks, so a load that is skipped still lets pending
                // params apply on the next load().
                isRefreshPending = false;

                // Response details are read before the skip checks, so creativeId, network, adUnit
                // and the size change even when the event is skipped.
                creativeId = BannerAdController.this.getResponseId(adView);
                network = getAdapterClassName(adView);
                adUnit = getLoadedAdUnitId(adView);
                // 0 when the view or its size is null, which makes the impression "size" read 0x0.
                adHeight = adView == null || adView.getAdSize() == null ? 0 : adView.getAdSize().getHeight();
                adWidth = adView == null || adView.getAdSize() == null ? 0 : adView.getAdSize().getWidth();

                // Trace with isDisabled false: a failure sets isRequested, then a late onAdLoaded
                // for that request returns here. A second onAdLoaded after one was reported
                // returns on the next line because isAdapterReady is true. With isDisabled true
                // both checks are false and every load is reported.
                if (shouldSkipReport()) return;
                if (shouldSkipLoad()) return;

                if (isDisabled) {
                    regenerateRequestId();
                }
                // Setting this arms shouldSkipLoad until the next requestAd clears it.
                isAdapterReady = true;
                isLoading = false;

                NetworkNameResolver networkNameResolver = NetworkNameResolver.INSTANCE;
                networkName = networkNameResolver.resolve(network);
                BannerAdController.this.eventParams.clear();
                BannerAdController.this.eventParams.put("network", networkNameResolver.resolve(network));
                BannerAdController.this.eventParams.put("id", BannerAdController.this.isRequestId);
                BannerAdController.this.eventParams.put("connection", FAdsConnectivity.getConnectionName(BannerAdController.this.activity, false));
                BannerAdController.this.eventParams.put("adUnit", BannerAdController.this.adUnit);
                BannerAdController.this.eventParams.put("waterfallsStates", waterfallStates);
                FAdsUtils.putIfNotEmpty(BannerAdController.this.eventParams, "creative_id", BannerAdController.this.creativeId);
                FAdsUtils.putIfNotEmpty(BannerAdController.this.eventParams, "ad_source_name", getAdSourceName(adView));
                FAdsUtils.putIfNotEmpty(BannerAdController.this.eventParams, "ad_source_id", getAdSourceId(adView));
                FAdsUtils.putIfNotEmpty(BannerAdController.this.eventParams, "ad_source_instance_name", getAdSourceInstanceName(adView));
                FAdsUtils.putIfNotEmpty(BannerAdController.this.eventParams, "ad_source_instance_id", getAdSourceInstanceId(adView));

                FAdsUtils.addMediation(BannerAdController.this.eventParams);
                FAdsWaterfall.setUpLatency(BannerAdController.this.listener, adView.getResponseInfo(), FAdsWaterfall.getBannerLatencyWaterfall(), BannerAdController.this.eventParams);
                FAdsWaterfall.calculateBannerTimeWaterfall(BannerAdController.this.activity, true, null);
                FAdsUtils.logWithParams("banner loaded", BannerAdController.this.eventParams);
                FAdsWaterfall.printWaterfallInfo(adView.getResponseInfo());
                if (listener != null) {
                    // The event priority comes from featureConfig instead of a fixed
                    // EventPriority.
                    listener.FAdsEvent("ad_banner_cached", eventParams, featureConfig.getCachedPriority());
                }

                // The time is recorded before the onAdLoad hook, so a subclass hook can read it.
                lastLoadTime = SystemClock.elapsedRealtime();
                BannerAdController.this.onAdLoad();
                if (isAutoRefresh) {
                    isAutoRefresh = false;
                }

                // Resets the retry delays after a success, so getTimeoutValue starts over from the
                // base delay.
                timeout.reset();
                FAdsWaterfall.setBannerTimeWaterfall();
                if (callback != null) {
                    // The resolved network name is stored so setCallbackAndGetPackage can return
                    // the latest value to a later caller.
                    packageName = networkNameResolver.resolve(network);
                    callback.invoke(packageName);
                }
            }
        });
    }

    /**
     * True when the adapter is already marked ready and request events are enabled.
     */
    private boolean shouldSkipLoad() {
        return isAdapterReady && !isDisabled;
    }

    /**
     * True when a load has already failed and request events are enabled.
     */
    private boolean shouldSkipReport() {
        return isRequested && !isDisabled;
    }

    public boolean isAdaptive() {
        return isAdaptive.get();
    }

    @NonNull
    private AdSize createAdaptiveSize() {
        // Uses the screen width in dp, so the height follows the device width.
        return adSize = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, FAdsUtils.getScreenWidthDp(activity));
    }

    @NonNull
    private AdSize createStandardSize() {
        // A configured height of 90 gives LEADERBOARD; a null config or any other height, such as
        // 50, gives BANNER.
        return adSize = placementConfig != null && placementConfig.getHeight() == 90
                ? AdSize.LEADERBOARD
                : AdSize.BANNER;
    }

    private void loadAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdNetworkExtras networkExtras = AdNetworkExtras.INSTANCE;
        Bundle commonExtras = networkExtras.commonExtras();
        Bundle bannerExtras = networkExtras.activityExtras(activity);

        // Null bundles are skipped. Both are registered under AdMobAdapter, and a second bundle
        // for it replaces the first, so the banner bundle also carries the common extras.
        if (commonExtras != null) {
            builder.addNetworkExtrasBundle(AdMobAdapter.class, commonExtras);
        }
        if (bannerExtras != null) {
            if (commonExtras != null) bannerExtras.putAll(commonExtras);
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bannerExtras);
        }
        // Changes the same builder in place, after the AdMob extras bundles are added.
        AdNetworkExtras.applyExtras(featureProvider, adParams, builder);
        // The request goes out only when the adapter calls loadWithBuilder; nothing in this class
        // sends it otherwise.
        waterfall.loadBid(adParams, builder, activity, BannerAdController.this::loadWithBuilder);
    }

    private void loadWithBuilder(AdRequest.Builder builder) {
        // The builder is built only here, so anything the adapter added before calling back is
        // part of the request.
        AdRequest adRequest = builder.build();
        requestAd(adRequest);
    }

    private void requestAd(AdRequest adRequest) {
        // These flags are reset before the ad loads, so the skip checks in the callbacks apply to
        // this request and not to an earlier one.
        isFirstLoad = false;
        isAdapterReady = false;
        isRequested = false;

        // When request events are disabled the map is not rebuilt, so the log line below prints
        // whatever the last event left in it.
        if (!isDisabled) {
            regenerateRequestId();
            eventParams.clear();
            eventParams.put("id", isRequestId);
            eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
            eventParams.put("adUnit", adView.getAdUnitId());
            eventParams.put("waterfallsStates", waterfallStates);
            FAdsUtils.addMediation(eventParams);
            if (listener != null) {
                listener.FAdsEvent("ad_banner_request", eventParams, featureConfig.getRequestPriority());
            }
        }
        FAdsUtils.logWithParams("banner requested", eventParams);
        FAdsWaterfall.setBannerTimeWaterfall();

        // The results come back through the AdListener set in setupListeners.
        adView.loadAd(adRequest);
    }

    public void applyParams() {
        // Applies pending params right away and ignores isRefreshPending, unlike load().
        applyPendingParams();
    }

    public boolean isDifferentAdUnit(@Nullable String adUnit) {
        // False once destroyed, because adView is null then; a null argument gives true while the
        // view exists.
        return adView != null && !adView.getAdUnitId().equals(adUnit);
    }

    @Nullable
    public String getNetworkName() {
        return networkName;
    }

    private void onPaidEvent(@Nullable AdValue adValue) {
        // sendImpressionData returns the revenue string, which reportImpression then adds to the
        // event and the reporter.
        String revenue = FAdsUtils.sendImpressionData(listener, adValue, adUnit, network);
        reportImpression(revenue, adValue);
    }

    @Nullable
    public ViewParent getParent() {
        // Null after destroy() or when the view is not attached to a parent.
        return adView == null ? null : adView.getParent();
    }

    /**
     * 5000 matches the default the constructor passes to RetryPolicy.
     */
    public long getTimeoutValue() {
        return timeout != null ? timeout.nextDelay() : 5_000;
    }

    @Nullable
    public ViewGroup.LayoutParams getLayoutParams() {
        return adView == null ? null : adView.getLayoutParams();
    }

    public void setPendingParams(@NonNull FAdsParams params) {
        this.pendingParams = params;
    }

    public int getVisibility() {
        return adView == null ? View.GONE : adView.getVisibility();
    }

    public boolean isReadyToLoad() {
        return this.isAdReady;
    }

    public void setReadyToLoad(boolean readyToLoad) {
        this.isAdReady = readyToLoad;
    }

    /**
     * Only this method sets isLoaded to true; load() sets it back to false at the start of each
     * load.
     */
    public void markLoaded() {
        this.isLoaded = true;
    }

    public boolean isLoaded() {
        return this.isLoaded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setParams(@NonNull FAdsParams params) {
        // Unlike setPendingParams, this also defers the params: load() won't apply them until a
        // load callback clears the flag, although applyParams still applies them at once.
        isRefreshPending = true;
        pendingParams = params;
    }

    public void setShowing(boolean showing) {
        this.isShowing = showing;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setVisibleFlag(boolean state) {
        this.isVisible = state;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setAdapterReadyFlag(boolean state) {
        this.isAdapterReady = state;
    }

    public boolean isAdapterReady() {
        return isAdapterReady;
    }

    public void setDisabled(boolean disabled) {
        this.isDisabled = disabled;
    }

    public void setWaterfallStates(String waterfallStates) {
        this.waterfallStates = waterfallStates;
    }

    @Nullable
    public FAdsParams getAdParams() {
        return adParams;
    }

    public void setPlacement(@Nullable String placement) {
        this.placement = placement;
    }

    @Nullable
    public String getPlacement() {
        return placement;
    }

    public void setTag(@Nullable String tag) {
        this.tag = tag;
    }

    @Nullable
    public String getTag() {
        return tag;
    }

    public void updateParams(@NonNull FAdsParams params) {
        // Applies at once; a null banner size keeps the old placementConfig, and neither the
        // timeout nor the view size is rebuilt.
        this.adParams = params;
        FAdsUtils.logIfDebug("banner newFAdsParams: " + params);
        if (adParams.getBannerSizeSafe() != null) {
            placementConfig = adParams.getBannerSizeSafe();
        }
    }

    public String setCallbackAndGetPackage(@Nullable AdCallback<String> callback) {
        this.callback = callback;
        // Returns the network name from the last load or impression that had a callback set, or ""
        // before that.
        return packageName;
    }

    @Nullable
    public AdView getAdView() {
        return adView;
    }

    public final void destroy() {
        // The adapter is cleaned up before the view is destroyed; setting adView to null makes
        // reportImpression and the view getters return early or give empty values.
        waterfall.cleanup();

        if (adView != null) {
            adView.destroy();
        }
        callback = null;
        adView = null;
    }

    public void setListener(@Nullable FAdsAdmobMediationListener listener) {
        this.listener = listener;
    }

    private void reportImpression(String revenue, @Nullable AdValue adValue) {
        // Paid events that arrive after destroy() are dropped here, after sendImpressionData has
        // already run.
        if (adView == null) return;

        eventParams.clear();
        NetworkNameResolver networkNameResolver = NetworkNameResolver.INSTANCE;
        eventParams.put("network", networkNameResolver.resolve(network));
        // Revenue is added only when not empty, while the AdEventInfo below always gets the raw
        // string.
        if (!TextUtils.isEmpty(revenue)) {
            eventParams.put("revenue", revenue);
        }

        // When adValue is null a fixed precision code is mapped instead, and the currency code
        // becomes "".
        String revenuePrecision = PrecisionMapper.INSTANCE.precisionName(adValue != null ? adValue.getPrecisionType() : 4);
        String currencyCode = adValue != null ? adValue.getCurrencyCode() : "";

        eventParams.put("id", isRequestId);
        eventParams.put("connection", FAdsConnectivity.getConnectionName(activity, false));
        eventParams.put("adUnit", adUnit);
        // For example, a 320 by 50 load gives "320x50", and an unknown size gives "0x0".
        eventParams.put("size", adWidth + "x" + adHeight);
        eventParams.put("placement", getPlacement() != null ? getPlacement() : "");
        eventParams.put("waterfallsStates", waterfallStates);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "ad_source_name", getAdSourceName(adView));
        FAdsUtils.putIfNotEmpty(eventParams, "ad_source_id", getAdSourceId(adView));
        FAdsUtils.putIfNotEmpty(eventParams, "ad_source_instance_name", getAdSourceInstanceName(adView));
        FAdsUtils.putIfNotEmpty(eventParams, "ad_source_instance_id", getAdSourceInstanceId(adView));

        FAdsUtils.addMediation(eventParams);
        AdEventInfo adEventInfo = new AdEventInfo(adUnit, network, AdFormat.BANNER, revenue, revenuePrecision, currencyCode);

        if (eventReporter != null) {
            // The reporter gets the revenue plus impression params built from AdEventInfo, not the
            // eventParams map the listener gets.
            eventReporter.report(revenue, ImpressionParamsBuilder.Companion.buildImpressionParams(adEventInfo));
        }

        if (listener != null) {
            listener.FAdsEvent("ad_banner_impression", eventParams, EventPriority.IMPORTANT.getValue());
        }

        if (callback != null) {
            packageName = networkNameResolver.resolve(network);
            callback.invoke(packageName);
        }
    }

    private String getResponseId(AdView adView) {
        // Returns "" if the view, its response info or the response id is null.
        return (adView != null && adView.getResponseInfo() != null && adView.getResponseInfo().getResponseId() != null) ? adView.getResponseInfo().getResponseId() : "";
    }

    private String getAdapterClassName(AdView adView) {
        return (adView != null && adView.getResponseInfo() != null) ? adView.getResponseInfo().getMediationAdapterClassName() : "";
    }

    private String getLoadedAdUnitId(AdView adView) {
        return (adView != null && adView.getAdUnitId() != null) ? adView.getAdUnitId() : "";
    }

    /**
     * Guard shared by the four ad source getters below, each of which returns "" when it fails.
     */
    private boolean hasLoadedAdapterInfo(@Nullable AdView adView) {
        return adView != null
                && adView.getResponseInfo() != null
                && adView.getResponseInfo().getLoadedAdapterResponseInfo() != null;
    }

    private String getAdSourceName(@Nullable AdView adView) {
        if (hasLoadedAdapterInfo(adView)) {
            return adView.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceName();
        }
        return "";
    }

    private String getAdSourceId(@Nullable AdView adView) {
        if (hasLoadedAdapterInfo(adView)) {
            return adView.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceId();
        }
        return "";
    }

    private String getAdSourceInstanceName(@Nullable AdView adView) {
        if (hasLoadedAdapterInfo(adView)) {
            return adView.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceName();
        }
        return "";
    }

    private String getAdSourceInstanceId(@Nullable AdView adView) {
        if (hasLoadedAdapterInfo(adView)) {
            return adView.getResponseInfo().getLoadedAdapterResponseInfo().getAdSourceInstanceId();
        }
        return "";
    }

    public int getChildCount() {
        return adView == null ? 0 : adView.getChildCount();
    }

    public void sendDataEvent(@NonNull String event, @NonNull String key, @NonNull String value) {
        // Uses its own map, so the shared eventParams used by the other events stays as it is.
        String networkName = NetworkNameResolver.INSTANCE.resolve(network);

        // The event is dropped when no listener is set or the resolved network name is empty.
        if (listener != null && !TextUtils.isEmpty(networkName)) {
            HashMap<String, String> eventDataParams = new HashMap<>();
            eventDataParams.put("event", event);
            eventDataParams.put(key, value);
            eventDataParams.put("network", networkName);
            FAdsUtils.addMediation(eventDataParams);
            listener.FAdsEventImmediately("ad_sdk_data", eventDataParams, EventPriority.DEFAULT.getValue());
        }
    }

    private void setupLayerType(boolean mode) {
        try {
            // Applied only when hardware acceleration is requested; any exception is logged in
            // debug and not passed on.
            if (mode && adView != null) {
                adView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        } catch (Exception e) {
            FAdsUtils.logIfDebug("setUpBannerLayerType error: " + e.getLocalizedMessage());
        }
    }

    private void regenerateRequestId() {
        this.isRequestId = UUID.randomUUID().toString();
    }

    public void setVisibility(int visibility) {
        if (adView != null) {
            adView.setVisibility(visibility);
            // A layout pass is asked for only when the view becomes VISIBLE, and any exception
            // from it is logged and swallowed.
            if (visibility == View.VISIBLE) {
                try {
                    adView.requestLayout();
                } catch (Exception e) {
                    FAdsUtils.logIfDebug("Catch requestLayout: " + e.getLocalizedMessage());
                }
            }
        }
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void load() {
        // Flags are set before the async request so isLoading is true right away; a load callback
        // clears it later.
        isLoading = true;
        isLoaded = false;
        setVisibleFlag(true);
        // Pending params are applied before loadAd so the request uses them, unless a setParams
        // refresh is still waiting for a load result.
        if (!isRefreshPending) {
            applyPendingParams();
        }
        loadAd();
    }

    private void applyPendingParams() {
        FAdsParams mediationParams = pendingParams;
        if (mediationParams != null) {
            FAdsUtils.logIfDebug("banner newFAdsParams: " + mediationParams.toString());
            adParams = mediationParams;
            if (adParams.getBannerSizeSafe() != null) {
                placementConfig = adParams.getBannerSizeSafe();
            }
            // The retry policy is rebuilt from the new params' banner delays, which also drops any
            // delay progress.
            timeout = new RetryPolicy(5000, adParams.getBannerDelays());
            pendingParams = null;
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Empty hook called at the end of a reported successful load; onAdLoaded returns before it for
     * skipped loads.
     */
    public void onAdLoad() {
    }

    /**
     * Empty hook called at the end of every load failure, after the failure event is sent.
     */
    public void onAdFailedToLoad() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            BannerAdController other = (BannerAdController) o;
            if (lastLoadTime != other.lastLoadTime) {
                return false;
            }
            if (isFirstLoad != other.isFirstLoad) {
                return false;
            }
            if (isAdReady != other.isAdReady) {
                return false;
            }
            if (isLoaded != other.isLoaded) {
                return false;
            }
            if (isVisible != other.isVisible) {
                return false;
            }
            if (isAdapterReady != other.isAdapterReady) {
                return false;
            }
            if (isLoading != other.isLoading) {
                return false;
            }
            if (isShowing != other.isShowing) {
                return false;
            }
            if (isRequested != other.isRequested) {
                return false;
            }
            if (isAutoRefresh != other.isAutoRefresh) {
                return false;
            }
            if (refreshTime != other.refreshTime) {
                return false;
            }
            if (!isRequestId.equals(other.isRequestId)) {
                return false;
            }
            if (!Objects.equals(listener, other.listener)) {
                return false;
            }
            if (!Objects.equals(adParams, other.adParams)) {
                return false;
            }
            if (!Objects.equals(pendingParams, other.pendingParams)) {
                return false;
            }
            if (!Objects.equals(placementConfig, other.placementConfig)) {
                return false;
            }
            if (!Objects.equals(timeout, other.timeout)) {
                return false;
            }
            if (!Objects.equals(placement, other.placement)) {
                return false;
            }
            if (!Objects.equals(tag, other.tag)) {
                return false;
            }
            if (!Objects.equals(adView, other.adView)) {
                return false;
            }
            return Objects.equals(adView, other.adView);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = isRequestId.hashCode();
        // Folds the long into an int by XOR-ing its high half into its low half: 0x1_00000002
        // gives 1 ^ 2 = 3.
        result = 31 * result + (int) (lastLoadTime ^ lastLoadTime >>> 32);
        result = 31 * result + (isFirstLoad ? 1 : 0);
        result = 31 * result + (isAdReady ? 1 : 0);
        result = 31 * result + (isLoaded ? 1 : 0);
        result = 31 * result + (isVisible ? 1 : 0);
        result = 31 * result + (isAdapterReady ? 1 : 0);
        result = 31 * result + (isLoading ? 1 : 0);
        result = 31 * result + (isShowing ? 1 : 0);
        result = 31 * result + (isRequested ? 1 : 0);
        result = 31 * result + Objects.hashCode(listener);
        result = 31 * result + Objects.hashCode(adParams);
        result = 31 * result + Objects.hashCode(pendingParams);
        result = 31 * result + Objects.hashCode(placementConfig);
        result = 31 * result + Objects.hashCode(timeout);
        result = 31 * result + (isAutoRefresh ? 1 : 0);
        result = 31 * result + (int) (refreshTime ^ refreshTime >>> 32);
        result = 31 * result + Objects.hashCode(placement);
        result = 31 * result + Objects.hashCode(tag);
        result = 31 * result + Objects.hashCode(adView);
        return result;
    }
}
