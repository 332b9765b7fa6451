/*
 * Wraps one AppLovin MAX banner view and turns its load, display, click, expand, collapse and
 * revenue callbacks into analytics events, keeping per-load state such as the uid, network,
 * revenue and creative ids in fields that later calls read. The constructor builds the view from
 * the config and feature flags. restartLoad applies any pending config, which can rebuild the view
 * under a new ad unit, and then calls loadAd. onAdLoaded records the ad, emits ad_banner_cached
 * and calls the subclass hook onBannerLoaded. trySendImpression sends the impression only while
 * the view and its FrameLayout parent are visible and needSendImpression is set. The shared
 * eventParams map is cleared and refilled by each event builder, so it holds only the most recent
 * event's data.
 */
package banner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.ads.MaxAdView;
import com.lanbezo.applovinmax.AdFormatType;
import com.lanbezo.applovinmax.BannerFormat;
import com.lanbezo.admobmediation.EventPriority;
import com.lanbezo.applovinmax.FAdsApplovinMaxListener;
import com.lanbezo.applovinmax.FAdsCallback;
import com.lanbezo.applovinmax.FAdsConfig;
import com.lanbezo.applovinmax.FAdsConnection;
import com.lanbezo.applovinmax.FAdsUtils;
import com.lanbezo.applovinmax.ImpressionData;
import com.lanbezo.applovinmax.NetworkPlacementParams;
import com.lanbezo.applovinmax.NullSafe;
import com.lanbezo.applovinmax.RefreshTimer;
import com.lanbezo.applovinmax.RevenueReporter;
import com.lanbezo.applovinmax.ValueCallback;
import com.lanbezo.applovinmax.WaterfallUtils;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Registered as both the ad listener and the revenue listener of whichever MaxAdView it currently
 * owns. Subclasses react to load results through onBannerLoaded and onBannerLoadFailed, which run
 * after this class has logged the event and updated its flags.
 */
public abstract class BannerExtra implements MaxAdViewAdListener, MaxAdRevenueListener {
    public final errors.ErrorReporter errorReporter;
    public final RevenueReporter revenueReporter;

    public Context context;
    public tracking.AdEventTracker placementHelper;
    public final managers.AdsMediator adRevenueTracker;
    public FAdsApplovinMaxListener eventListener;
    public bannerusecases.ExpandedUseCase lifecycleReporter;
    public final features.FeatureFlags configReader;
    public tracking.NetworkInfoHelper networkInfoHelper;
    public container.AdUnitProvider adUnitProvider;
    public usecase.BackgroundTimeTrackingUseCase eventTracker;
    public tracking.WaterfallTracker waterfallTracker;

    public bannermodel.BannerSize containerSize;
    public String creativeId = null;
    public String adReviewCreativeId = "";
    public String placement = null;
    public MaxAdView adView;
    /**
     * Set by createAdaptiveBanner (true) or setUpDefaultLayout (false). If both layout methods
     * skip their work because config or view is missing, the flag keeps its earlier value.
     */
    public final AtomicBoolean isAdaptive = new AtomicBoolean();
    public RefreshTimer refreshTimer;
    public boolean active;
    public String formatLabel = "";
    public boolean isLoaded;
    /**
     * While true, restartLoad leaves pendingParams unapplied so the view is not rebuilt; both load
     * callbacks reset it to false.
     */
    public boolean isLoadPending = false;
    public String networkName = "";
    public String networkPlacement = "";
    public String adUnitId = "";
    public String networkKey = "";
    public String waterfallRecord = "";
    /**
     * Controls two things. While true, updateAutoRefresh lets the view refresh on its own and the
     * uid is made in the load callbacks. Once false, auto-refresh is paused and loadBanner makes
     * the uid and emits ad_banner_request itself.
     */
    public boolean isFirstRequest = true;
    public boolean isBannerLoading;
    public boolean isBannerFailed;
    public boolean isStartShowing;
    public double revenue = 0.0;
    public long lifeTime;
    public boolean isCachedImpression;
    public boolean googleAdLoaded = false;
    public int adWidth = 0;
    public int adHeight = 0;
    /**
     * Set to true by a successful load that is not a stale retry. Cleared after an impression is
     * sent or when a load fails, so each load reports at most one impression.
     */
    public boolean needSendImpression = false;
    /**
     * Set by hideIfLargerThanContainer when it hides the view; showBlockedBanner clears it at the
     * start of the next onAdLoaded.
     */
    public boolean isHiddenBySize = false;

    public ValueCallback impressionListener;
    public ValueCallback networkListener;
    public boolean wasShown;
    public boolean readyToSwap;
    public boolean isSwamped;
    /**
     * Cleared by the first load callback of either outcome and never set again in this class.
     */
    public boolean firstAnswer = true;
    public long refreshTimeServer = 0;

    /**
     * Placeholder until generateUid replaces it with a random UUID; equals and hashCode read it
     * directly, so it must never be null.
     */
    public String uid = "not load yet";
    public String tag = null;
    public FAdsConfig adParams;
    /**
     * Config waiting to be swapped in by applyPendingParams; null means there is nothing to apply.
     */
    public FAdsConfig pendingParams = null;
    /**
     * One map reused by every event builder. Each builder clears it first, so a reader holding the
     * map sees whatever the last builder put there.
     */
    public final HashMap eventParams = new HashMap<>();

    public String revenueKey = "";

    public final FAdsCallback sdkCallback;
    /**
     * Runs at the start of every loadBanner, even when the view is gone; it is not cleared after
     * it runs.
     */
    public Function0 pendingAction;

    public BannerExtra(
            Activity activity,
            FAdsConfig adParams,
            FAdsCallback sdkCallback,
            RevenueReporter networkRevenueReporter,
            managers.AdsMediator adRevenueTracker,
            features.FeatureFlags configReader,
            usecase.BackgroundTimeTrackingUseCase eventTracker,
            container.AdUnitProvider adUnitProvider,
            bannerusecases.ExpandedUseCase lifecycleReporter,
            tracking.NetworkInfoHelper networkInfoHelper,
            tracking.AdEventTracker placementHelper,
            errors.ErrorReporter errorReporter,
            tracking.WaterfallTracker waterfallTracker
    ) {
        // Adaptive layout needs both the user flag and the config flag; if either is off, the
        // default layout is used.
        boolean isAdaptiveBanner = configReader.isEnabled(features.Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) && configReader.isEnabled(features.Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);

        // With click treatment on, the view uses the ad unit that placementHelper maps from the
        // configured one. This reads the constructor parameter, because the field is assigned
        // later.
        if (configReader.isEnabled(features.Feature.IS_CLICK_TREATMENT_FOR_BANNER)) {
            adView = new MaxAdView(placementHelper.getClickTreatmentAdUnit(adParams.getBannerAdUnit()), BannerFormat.INSTANCE.getAdFormat(isAdaptiveBanner));
        } else {
            adView = new MaxAdView(adParams.getBannerAdUnit(), BannerFormat.INSTANCE.getAdFormat(isAdaptiveBanner));
        }

        // Both listeners go on the new view before any load, so no callback from it can be missed.
        adView.setListener(this);
        adView.setRevenueListener(this);
        this.revenueReporter = networkRevenueReporter;
        this.adRevenueTracker = adRevenueTracker;
        this.configReader = configReader;
        this.context = activity;
        this.adParams = adParams;
        this.sdkCallback = sdkCallback;
        this.eventTracker = eventTracker;
        this.waterfallTracker = waterfallTracker;
        this.lifecycleReporter = lifecycleReporter;
        this.networkInfoHelper = networkInfoHelper;
        // 5000 is the same figure getRefreshTimeout falls back to when no timer exists; recreating
        // the timer on new params follows this same form.
        this.refreshTimer = new RefreshTimer(5000L, adParams.getRefreshTime());
        this.adUnitProvider = adUnitProvider;
        this.containerSize = adParams.getBannerSize();
        this.placementHelper = placementHelper;
        this.errorReporter = errorReporter;

        // The order is: layer type, then layout, then the sequential-caching and auto-retry
        // extras, all on the new view before the first load.
        setActive(true);
        setUpLayerType(adParams.isHardwareLayerEnabled());

        if (isAdaptiveBanner) {
            createAdaptiveBanner();
        } else {
            setUpDefaultLayout();
        }

        checkSequentialCaching();
        applyAutoRetries();
    }

    private void setUpDefaultLayout() {
        // Skipped entirely if config, size or view is missing. In that case the view keeps its
        // default layout and isAdaptive is not touched.
        if (adParams != null && adParams.getBannerSize() != null && adView != null) {
            isAdaptive.set(false);
            adView.setBackgroundColor(Color.TRANSPARENT);
            // Full parent width, fixed height taken from the configured banner size in pixels, for
            // example a 50dp banner on a 3x screen gives whatever getHeightPx returns for that
            // size.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adParams.getBannerSize().getHeightPx());
            adView.setLayoutParams(params);
            logging.FAdsLogger.Companion.log("create default BannerExtra ");
        }
    }

    private void setUpLayerType(boolean enableHardwareLayer) {
        // Hardware layering is opt-in; when it is off the view keeps its default layer type. A
        // failure while setting it is only logged.
        if (!enableHardwareLayer) {
            return;
        }

        try {
            if (adView != null) {
                adView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        } catch (Exception e) {
            logging.FAdsLogger.Companion.log("setUpBannerExtraLayerType error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Returns the result from the last impression, so a caller registering late still learns the
     * current state without waiting for the next one.
     */
    public boolean setImpressionListener(ValueCallback googleBannerListener) {
        impressionListener = googleBannerListener;
        return googleAdLoaded;
    }

    /**
     * Like setImpressionListener, this returns the last network name already pushed by
     * trySendImpression, or an empty string before any impression.
     */
    public String setNetworkListener(ValueCallback networkBannerListener) {
        networkListener = networkBannerListener;
        return networkKey;
    }

    private boolean isFailedOnRetry() {
        // loadBanner clears isBannerFailed, so this is true only when a load callback arrives
        // after an earlier failure without a new loadBanner in between, on a non-first request.
        return isBannerFailed && !isFirstRequest;
    }

    private boolean isLoadedOnRetry() {
        // Same pattern as isFailedOnRetry but for an earlier success; onAdLoaded stops early in
        // either case and does not emit events.
        return isLoaded && !isFirstRequest;
    }

    private boolean checkGoogleBannerLoaded(MaxAdWaterfallInfo waterfallInfo) {
        boolean isGoogleBannerLoaded = false;
        try {
            // A null or empty waterfall gives false. Otherwise every response is scanned, and one
            // loaded response from a matching adapter is enough.
            if (waterfallInfo != null && waterfallInfo.getNetworkResponses() != null && !waterfallInfo.getNetworkResponses().isEmpty()) {
                for (MaxNetworkResponseInfo response : waterfallInfo.getNetworkResponses()) {
                    if (response.getAdLoadState() == MaxNetworkResponseInfo.AdLoadState.AD_LOADED) {
                        // The third argument makes the substring match ignore case, so any adapter
                        // class name that contains either Google adapter name counts, whatever its
                        // case.
                        if (StringsKt.contains(response.getMediatedNetwork().getAdapterClassName(), "GoogleAdManagerMediationAdapter", true)
                                || StringsKt.contains(response.getMediatedNetwork().getAdapterClassName(), "GoogleMediationAdapter", true)) {
                            isGoogleBannerLoaded = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading responses is logged and the result stays false.
            logging.FAdsLogger.Companion.log("checkThatLoadedBannerFromGoogleNetwork bannerExtra error: %s", e.getLocalizedMessage());
        }
        return isGoogleBannerLoaded;
    }

    private void loadBanner(String bannerKey, Object bannerValue) {
        // Clears the previous ad so impression flags cannot use the winning response from an
        // earlier load.
        currentAd = null;

        // The pending action runs before the view check, so it fires even when the view has been
        // destroyed.
        NullSafe.let(pendingAction, action -> ((Function0) action).invoke());

        if (adView != null) {
            WaterfallUtils.refreshState();
        } else {
            return;
        }

        wasShown = false;
        isLoaded = false;
        isBannerFailed = false;

        // For later requests a new uid is made here, so every event of this load shares it. On the
        // first request the uid comes from the load callback instead, and no request event is
        // sent.
        if (!isFirstRequest) {
            generateUid();
            eventParams.clear();
            eventParams.put("id", uid);
            eventParams.put("connection", FAdsConnection.getConnectionType(context, false));
            eventParams.put("adUnit", adView.getAdUnitId());
            eventParams.put("waterfallsStates", reporting.WaterfallStates.Companion.buildStates(configReader, waterfallRecord, WaterfallTypes.Companion.get()));
            FAdsUtils.addCommonParams(eventParams);

            if (eventListener != null) {
                eventListener.FAdsEvent("ad_banner_request", eventParams, networkInfoHelper.getRequestPriority());
            }
        }

        // On a first request eventParams was not rebuilt above, so this log shows the previous
        // event's parameters.
        logging.FAdsLogger.Companion.log("bannerExtra requested %s", eventParams);

        // An optional single local extra from the caller, set before the config-driven extras,
        // which can therefore overwrite the same key.
        if (bannerKey != null) {
            adView.setLocalExtraParameter(bannerKey, bannerValue);
        }

        BannerFormat.applyLocalExtras(configReader, adParams, adView::setLocalExtraParameter);
        // Computed before loadAd so that both the cached event and the impression event can put it
        // in their flags.
        isCachedImpression = FAdsUtils.isCachedImpression(adParams.isAdUnitCacheEnabled(), adParams.getBannerManualDelays());
        adView.loadAd();
    }

    private void trySendImpression() {
        // Nothing is sent unless the view and its FrameLayout parent are visible and a fresh load
        // is waiting. Calling this twice for one load sends only one impression.
        if (!checkNeedShowImpression()) {
            logging.FAdsLogger.Companion.log("bannerExtra, checkNeedShowImpression() error ");
            return;
        }

        String revenue;

        // The formatted string is used for the event, the SDK callback and the revenue report; an
        // empty result leaves the revenue key out of the event.
        revenue = FAdsUtils.formatRevenue(eventListener, this.revenue, adUnitId, networkName);

        String waterfallsStates = reporting.WaterfallStates.Companion.buildStates(configReader, waterfallRecord, WaterfallTypes.Companion.get());
        // Revenues are grouped by revenueKey, which the owner sets through setRevenueKey before
        // the impression.
        String waterfallsRevenues = reporting.WaterfallStates.Companion.buildRevenues(configReader, revenueKey, revenue, WaterfallTypes.Companion.get());

        eventParams.clear();
        eventParams.put("network", network.NetworkNameResolver.resolve(networkName));

        // The waterfall tracker gets the resolved network name, the same value written into the
        // event.
        waterfallTracker.onNetworkShown(network.NetworkNameResolver.resolve(networkName));

        if (!TextUtils.isEmpty(revenue)) {
            eventParams.put("revenue", revenue);
        }

        eventParams.put("id", uid);
        eventParams.put("connection", FAdsConnection.getConnectionType(context, false));
        if (adView != null) {
            eventParams.put("adUnit", adView.getAdUnitId());
        }

        bannermodel.BannerSize localContainerSize = null;
        if (adParams != null) {
            localContainerSize = adParams.getBannerSize();
        }

        // The configured size wins over the loaded ad's size. For example, a 320x50 dp config
        // gives "320x50" even if the ad reported 0x0; the ad size is used only when no size is
        // configured.
        if (localContainerSize != null) {
            eventParams.put("size", localContainerSize.getWidthDp() + "x" + localContainerSize.getHeightDp());
        } else {
            eventParams.put("size", adWidth + "x" + adHeight);
        }

        eventParams.put("placement", this.getPlacement() == null ? "" : this.getPlacement());

        if (!TextUtils.isEmpty(creativeId)) {
            eventParams.put("creative_id", creativeId);
        }

        eventParams.put("waterfallsStates", waterfallsStates);

        if (!TextUtils.isEmpty(waterfallsRevenues)) {
            eventParams.put("waterfallsRevenues", waterfallsRevenues);
        }
        NetworkPlacementParams.INSTANCE.add(eventParams, networkName, networkPlacement);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        putCreativeIdExt(eventParams);

        // Uses currentAd from the last load or display callback. If no winning response is found,
        // the flags key is left out.
        MaxNetworkResponseInfo chosenBidInfo = networkInfoHelper.getWinningResponse(currentAd);
        if (chosenBidInfo != null) {
            tracking.AdFlags flagsParameter = new tracking.AdFlags.Builder()
                    .bidding(chosenBidInfo.isBidding())
                    .segment(adParams.getSegment())
                    .format("banner")
                    .cached(isCachedImpression)
                    .build();
            eventParams.put("flags", networkInfoHelper.formatFlags(flagsParameter));
        }

        FAdsUtils.addCommonParams(eventParams);

        // The Google check reads waterfallInfo, which onAdLoaded stored from the same ad.
        if (impressionListener != null) {
            googleAdLoaded = checkGoogleBannerLoaded(waterfallInfo);
            impressionListener.invoke(googleAdLoaded);
        }

        if (networkListener != null) {
            networkKey = network.NetworkNameResolver.resolve(networkName);
            networkListener.invoke(networkKey);
        }

        if (sdkCallback != null) {
            // The SDK callback gets the formatted revenue both as a separate argument and inside
            // the impression data, together with the format label and precision from onAdLoaded.
            sdkCallback.onImpression(revenue, ImpressionData.INSTANCE.create(networkName, adUnitId, formatLabel, revenue, revenuePrecision));
        }

        placementHelper.onImpression();

        if (eventListener != null) {
            eventListener.FAdsEvent("ad_banner_impression", this.eventParams, EventPriority.IMPORTANT.getValue());
            eventListener.FAdsOnImpressionRevenue(1, revenue);
        }

        // Clearing these last means an exception earlier in the method leaves the impression
        // pending, so the next visible call tries again.
        needSendImpression = false;
        isCachedImpression = false;
    }

    private void fillEventParams(MaxAd ad) {
        // Shared by click, expand and collapse. Unlike the loaded event, it adds placement and tag
        // but no revenue or flags. It also refreshes the stored ad fields so later impressions use
        // them.
        this.currentAd = ad;
        this.adUnitId = ad.getAdUnitId();
        this.networkName = ad.getNetworkName();
        // Null creative, DSP and review ids become empty strings, which putIfNotEmpty then leaves
        // out of the map.
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.revenuePrecision = ad.getRevenuePrecision();
        this.dspId = ad.getDspId() != null ? ad.getDspId() : "";
        this.dspName = ad.getDspName() != null ? ad.getDspName() : "";
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.networkPlacement = ad.getNetworkPlacement();

        eventParams.clear();
        eventParams.put("id", uid);
        eventParams.put("connection", FAdsConnection.getConnectionType(context, false));
        eventParams.put("network", network.NetworkNameResolver.resolve(this.networkName));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("placement", this.getPlacement() == null ? "" : this.getPlacement());
        eventParams.put("tag", this.getTag() == null ? "" : this.getTag());
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        eventParams.put("waterfallsStates", reporting.WaterfallStates.Companion.buildStates(configReader, waterfallRecord, WaterfallTypes.Companion.get()));

        NetworkPlacementParams.INSTANCE.add(eventParams, networkName, networkPlacement);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", WaterfallUtils.getTestName(ad));

        FAdsUtils.addCommonParams(eventParams);
    }

    private void startLoad(String bannerKey, Object bannerValue) {
        loadBanner(bannerKey, bannerValue);
    }

    public void restartLoad(String bannerKey, Object bannerValue) {
        // Marks a load in progress and clears the swapped mark before anything else. This way the
        // owner sees the new state even if the view is later found to be missing.
        this.isBannerLoading = true;
        this.isSwamped = false;
        setActive(true);
        // Pending params are applied only when no load is pending, so a view waiting for its
        // callback is never destroyed and replaced.
        if (!this.isLoadPending) {
            applyPendingParams();
        }
        startLoad(bannerKey, bannerValue);
    }

    private void applyPendingParams() {
        if (pendingParams != null) {
            logging.FAdsLogger.Companion.log("bannerExtra newFAdsParams: %s ", pendingParams);
            adParams = pendingParams;
            // A null size in the new config keeps the previous container size, but the refresh
            // timer is always rebuilt from the new config.
            if (adParams.getBannerSize() != null) {
                containerSize = adParams.getBannerSize();
            }
            refreshTimer = new RefreshTimer(5000L, adParams.getRefreshTime());
            // The provider's ad unit is used, not the new config's, unless click treatment is on,
            // in which case recreateBanner overrides it.
            recreateBanner(adUnitProvider.getAdUnitId());
            // Cleared only after the swap, so each pending config is applied once.
            pendingParams = null;
        }
    }

    private void recreateBanner(String adUnitId) {
        if (configReader.isEnabled(features.Feature.IS_CLICK_TREATMENT_FOR_BANNER)) {
            adUnitId = placementHelper.getClickTreatmentAdUnit(adParams.getBannerAdUnit());
        }
        // The view is rebuilt only when the ad unit really differs. With the same unit, the old
        // view, layout and listeners stay as they are, even though the config changed.
        if (adView == null || !isAdUnitChanged(adUnitId)) {
            return;
        }
        boolean isAdaptiveBanner = configReader.isEnabled(features.Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) && configReader.isEnabled(features.Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG);
        // The new view takes the old one's place in its parent.
        ViewParent oldParent = adView.getParent();
        // The old index is kept so the new view can go into the same slot; -1 means the view had
        // no ViewGroup parent and is not reattached.
        int oldIndex = oldParent instanceof ViewGroup ? ((ViewGroup) oldParent).indexOfChild(adView) : -1;
        if (oldIndex >= 0) {
            ((ViewGroup) oldParent).removeView(adView);
        }
        adView.destroy();
        adView = null;
        adView = new MaxAdView(adUnitId, BannerFormat.INSTANCE.getAdFormat(isAdaptiveBanner));
        // The new view has no parent yet, so this always pauses its auto-refresh; attaching it
        // below does not start refresh again.
        updateAutoRefresh();
        adView.setListener(this);
        adView.setRevenueListener(this);
        setUpLayerType(adParams.isHardwareLayerEnabled());
        checkSequentialCaching();
        if (isAdaptiveBanner) {
            createAdaptiveBanner();
        } else {
            setUpDefaultLayout();
        }
        applyAutoRetries();
        // Reinserted at the same index so the sibling order in the container does not change.
        if (oldIndex >= 0) {
            ((ViewGroup) oldParent).addView(adView, oldIndex);
        }
    }

    public boolean isAdUnitChanged(String adUnitId) {
        // Plain string equality on the current view's unit; with no view this returns false, so
        // recreateBanner does nothing.
        return adView != null && !adView.getAdUnitId().equals(adUnitId);
    }

    public void setLoaded(boolean isLoaded) {
        this.isLoaded = isLoaded;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return this.tag;
    }

    public void setReadyToSwap(boolean swap) {
        readyToSwap = swap;
        logging.FAdsLogger.Companion.log("bannerExtra setReadyToSwap: %s %s %s ", swap, waterfallRecord, getUid());
    }

    public boolean isReadyToSwap() {
        return readyToSwap;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    /**
     * set the mark for first request
     *
     * @param isFirstRequest Boolean
     */
    public void setFirstRequest(boolean isFirstRequest) {
        // Refreshing the auto-refresh state at once means switching off first-request mode pauses
        // a view that was refreshing on its own.
        this.isFirstRequest = isFirstRequest;
        updateAutoRefresh();
    }

    public void setRevenueKey(String revenueKey) {
        this.revenueKey = revenueKey;
    }

    public void setWaterfallRecord(String waterfallRecord) {
        this.waterfallRecord = waterfallRecord;
    }

    public void setWasShown(boolean wasShown) {
        this.wasShown = wasShown;
        logging.FAdsLogger.Companion.log("bannerExtra wasShown: %s %s %s ", wasShown, waterfallRecord, getUid());
    }

    public boolean checkNeedShowImpression() {
        boolean isShown = false;
        try {
            // A parent that is not a FrameLayout throws ClassCastException, which is caught and
            // makes the result false.
            FrameLayout adParent = (FrameLayout) getAdParent();
            if (getVisibility() == View.VISIBLE && adParent != null && adParent.getVisibility() == View.VISIBLE && needSendImpression) {
                isShown = true;
            }
        } catch (Exception e) {
            logging.FAdsLogger.Companion.log("bannerExtra checkNeedShowImpression error: %s ", e.getLocalizedMessage());
        }

        return isShown;
    }

    /**
     * After this, getVisibility reports GONE and every other method that checks adView does
     * nothing. The listeners and the stored ad are dropped so they are not held after destroy.
     */
    public final void destroy() {
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        impressionListener = null;
        networkListener = null;
        currentAd = null;
        waterfallInfo = null;
    }

    public void setStartShowing(boolean isStartShowing) {
        this.isStartShowing = isStartShowing;
        logging.FAdsLogger.Companion.log("bannerExtra startShowing: %s %s %s ", isStartShowing, waterfallRecord, getUid());
    }

    public void applyParams() {
        applyPendingParams();
    }

    public boolean isAdaptiveBanner() {
        return isAdaptive.get();
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public String getPlacement() {
        return placement;
    }

    public String getNetworkLabel() {
        return networkLabel;
    }

    public boolean isNeedSendImpression() {
        return needSendImpression;
    }

    /**
     * A color of 0 means transparent. Any other value is rebuilt from the components returned by
     * FAdsUtils.toArgb. Errors only skip the background.
     */
    private void setAdaptiveBackground(final MaxAdView adView) {
        try {
            final int backgroundColor = adParams.getBackgroundColor();
            // Color.argb takes alpha, red, green, blue, so toArgb must return its four components
            // in that order.
            final int[] colorArray = FAdsUtils.toArgb(backgroundColor);

            adView.setBackgroundColor(backgroundColor != 0 ? Color.argb(colorArray[0], colorArray[1], colorArray[2], colorArray[3]) : Color.TRANSPARENT);
        } catch (Throwable th) {
            logging.FAdsLogger.Companion.log("create adaptive BannerExtra error BG: %s", th.getLocalizedMessage());
        }

    }

    private void createAdaptiveBanner() {
        // Same full-width, fixed-height layout as the default path, but the background comes from
        // the config instead of being transparent.
        if (adParams.getBannerSize() != null && adView != null) {
            isAdaptive.set(true);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adParams.getBannerSize().getHeightPx());

            adView.setLayoutParams(params);

            setAdaptiveBackground(adView);
            logging.FAdsLogger.Companion.log("create adaptive BannerExtra ");
        }
    }

    public boolean isStartShowingState() {
        return isStartShowing;
    }

    public ViewParent getAdParent() {
        return adView == null ? null : adView.getParent();
    }

    public void setSwamped() {
        isSwamped = true;
    }

    public boolean isSwamped() {
        return isSwamped;
    }

    public boolean isBannerLoadingState() {
        return isBannerLoading;
    }

    public abstract void onBannerLoaded();

    public abstract void onBannerLoadFailed();

    public boolean isActive() {
        return active;
    }

    private void generateUid() {
        // A random UUID, so each load from a later request, or each first-request result, gets its
        // own id for all of its events.
        uid = UUID.randomUUID().toString();
    }

    public String getUid() {
        return uid;
    }

    private void checkSequentialCaching() {
        try {
            // When the flag is on, precaching is turned off on the current view; a flag read that
            // throws is only logged.
            if (configReader.isEnabled(features.Feature.MEDIATION_SEQUENTIAL_CACHING_BANNER)) {
                disablePrecache();
            }
        } catch (Exception e) {
            logging.FAdsLogger.Companion.log("checkIsSequentialCachingEnabled bannerExtra error: %s", e.getLocalizedMessage());
        }
    }

    public void applyAutoRetries() {
        if (adView != null) {
            // An explicit value is set either way, so a recreated view always matches the current
            // flag instead of relying on the view's default.
            if (configReader.isEnabled(features.Feature.BANNER_IS_DISABLED_AUTO_RETRIES)) {
                adView.setExtraParameter("disable_auto_retries", "true");
            } else {
                adView.setExtraParameter("disable_auto_retries", "false");
            }
        }
    }

    public void disablePrecache() {
        try {
            if (adView != null) {
                adView.setExtraParameter("disable_precache", "true");
            }
        } catch (Exception e) {
            logging.FAdsLogger.Companion.log("checkIsSequentialCachingEnabled bannerExtra error: %s ", e.getLocalizedMessage());
        }
    }

    public int getBannerChildCount() {
        return adView == null ? 0 : adView.getChildCount();
    }

    public MaxAdView getAdView() {
        return adView;
    }

    public void showBlockedBanner() {
        // The flag is cleared even if the view is not shown again, so this check runs at most once
        // per hide.
        if (isHiddenBySize) {
            isHiddenBySize = false;

            if (adView != null) {
                try {
                    FrameLayout adParent = (FrameLayout) getAdParent();

                    // Only a view that hideIfLargerThanContainer left GONE is restored, and only
                    // inside a visible FrameLayout parent; otherwise the visibility is left alone.
                    if (adView.getVisibility() == View.GONE && adParent != null && adParent.getVisibility() == View.VISIBLE) {
                        adView.setVisibility(View.VISIBLE);
                        logging.FAdsLogger.Companion.log("bannerExtra_portrait_landscape, showBannerThatWasBlockedDueToContainerSize, setVisibility is VISIBLE: %s", getUid());
                    }
                } catch (Throwable th) {
                    logging.FAdsLogger.Companion.log("bannerExtra_portrait_landscape, Error, showBannerThatWasBlockedDueToContainerSize, setVisibility: %s", getUid());
                }
            }
        }
    }

    public int getVisibility() {
        // A destroyed view reports GONE, so impression checks and callers treat it as hidden.
        return adView == null ? View.GONE : adView.getVisibility();
    }

    public void pauseAutoRefresh() {
        if (adView == null) return;
        // The extra parameter is set before stopAutoRefresh so the pause takes effect at once.
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView.stopAutoRefresh();
    }

    public void updateAutoRefresh() {
        try {
            // No view or no parent means the view is paused. The same happens for a view recreated
            // but not yet attached.
            if (getAdParent() == null || adView == null) {
                pauseAutoRefresh();
                return;
            }

            FrameLayout adParent = (FrameLayout) getAdParent();
            // Auto-refresh starts only for a visible parent in first-request mode. Later requests
            // and a hidden parent both lead to a pause.
            if (adParent.getVisibility() == View.VISIBLE) {
                if (isFirstRequest) {
                    adView.startAutoRefresh();
                } else {
                    pauseAutoRefresh();
                }
            } else {
                pauseAutoRefresh();
            }

        } catch (Exception e) {
            logging.FAdsLogger.Companion.log("checkAndSetAutoRefresh bannerExtra error: %s ", e.getLocalizedMessage());
        }
    }

    public void hideIfLargerThanContainer() {

        // The two sizes compared are the current container and the pending one; the loaded ad's
        // own size appears only in the log.
        bannermodel.BannerSize newContainerSize = adParams.getPendingBannerSize();
        bannermodel.BannerSize currentContainerSize = adParams.getBannerSize();

        if (newContainerSize == null || currentContainerSize == null) {
            return;
        }

        // Asks whether the current container fits inside the pending one. For example, current
        // 728x90 against pending 320x50 does not fit, so the view is hidden until the next
        // successful load.
        if (!fitsWithin(currentContainerSize.getWidthDp(), currentContainerSize.getHeightDp(), newContainerSize.getWidthDp(), newContainerSize.getHeightDp())) {
            isHiddenBySize = true;

            if (adView != null) {
                adView.setVisibility(View.GONE);
            }

            logging.FAdsLogger.Companion.log("bannerExtra_portrait_landscape, hideBannerIfBannerIsLargeThanContainer setVisibility GONE: UID=%s, hiding banner [%sx%s]dp, currentContainer [%sx%s]dp doesn't fit newContainer [%sx%s]dp",
                    getUid(),
                    adWidth, adHeight, currentContainerSize.getWidthDp(),
                    currentContainerSize.getHeightDp(), newContainerSize.getWidthDp(),
                    newContainerSize.getHeightDp());

        } else {
            logging.FAdsLogger.Companion.log("bannerExtra_portrait_landscape, hideBannerIfBannerIsLargeThanContainer false: UID=%s, showing banner [%sx%s]dp, currentContainer [%sx%s]dp fits newContainer [%sx%s]dp",
                    getUid(),
                    adWidth, adHeight, currentContainerSize.getWidthDp(),
                    currentContainerSize.getHeightDp(), newContainerSize.getWidthDp(),
                    newContainerSize.getHeightDp());
        }
    }

    private boolean fitsWithin(int newWidth, int newHeight, int containerWidth, int containerHeight) {
        // Both dimensions must be no larger; equal sizes fit, so 320x50 inside 320x50 stays
        // visible.
        return newWidth <= containerWidth && newHeight <= containerHeight;
    }

    private String getErrorWaterfallName(MaxError error) {
        String errorWaterfallName = "";
        // Any missing link in the chain gives an empty name, which putIfNotEmpty then leaves out
        // of the failed event.
        if (error != null && error.getWaterfall() != null && error.getWaterfall().getName() != null) {
            errorWaterfallName = error.getWaterfall().getName();
        }

        return errorWaterfallName;
    }

    private String getWaterfallName(MaxAd ad) {
        String adWaterfalName = "";
        if (ad.getWaterfall() != null && ad.getWaterfall().getName() != null) {
            adWaterfalName = ad.getWaterfall().getName();
        }

        return adWaterfalName;
    }

    private void putCreativeIdExt(HashMap eventParamsMap) {
        if (!TextUtils.isEmpty(adReviewCreativeId)) {
            eventParamsMap.put("creative_id_ext", adReviewCreativeId);
        }
    }

    /**
     * The most recent ad from any callback. It is null after a load starts, a load fails, a
     * display fails or the view is destroyed, and it is read for the winning-response flags.
     */
    public MaxAd currentAd;

    public void setEventListener(FAdsApplovinMaxListener eventListener) {
        this.eventListener = eventListener;
    }

    public boolean isBannerFailedState() {
        return isBannerFailed;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public final void onAdLoaded(final MaxAd ad) {
        // Runs before the retry checks, so a size-hidden view is shown again whenever any ad
        // arrives.
        showBlockedBanner();

        this.currentAd = ad;
        isLoadPending = false;
        // The stored ad data is updated before the early returns below. Even a stale retry result
        // therefore becomes what later impressions and revenue reports read.
        revenue = ad.getRevenue();
        adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        adWidth = ad.getSize().getWidth();
        adHeight = ad.getSize().getHeight();
        adUnitId = ad.getAdUnitId();
        networkName = ad.getNetworkName();
        formatLabel = ad.getFormat().getLabel();
        creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        revenuePrecision = ad.getRevenuePrecision();
        dspId = ad.getDspId() != null ? ad.getDspId() : "";
        dspName = ad.getDspName() != null ? ad.getDspName() : "";
        waterfallName = getWaterfallName(ad);
        networkPlacement = ad.getNetworkPlacement();
        waterfallTestName = WaterfallUtils.getTestName(ad);
        waterfallInfo = ad.getWaterfall();
        final String prevRevenue = FAdsUtils.formatRevenue(eventListener, revenue, adUnitId, networkName);

        // Stale results end here without events, without a new uid and without the onBannerLoaded
        // hook.
        if (isFailedOnRetry()) return;
        if (isLoadedOnRetry()) return;

        needSendImpression = true;

        // First-request uids are made here; later requests already got a new uid in loadBanner
        // before loadAd.
        if (isFirstRequest) {
            generateUid();
        }

        isLoaded = true;
        isBannerLoading = false;
        networkLabel = network.NetworkNameResolver.resolve(networkName);
        eventParams.clear();
        eventParams.put("network", network.NetworkNameResolver.resolve(networkName));
        eventParams.put("id", uid);
        eventParams.put("connection", FAdsConnection.getConnectionType(context, false));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("precision", revenuePrecision);
        eventParams.put("dsp_id", dspId);
        eventParams.put("dsp_name", dspName);
        eventParams.put("waterfallsStates", reporting.WaterfallStates.Companion.buildStates(configReader, waterfallRecord, WaterfallTypes.Companion.get()));

        FAdsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id", creativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "creative_id_ext", adReviewCreativeId);
        FAdsUtils.putIfNotEmpty(eventParams, "revenue", prevRevenue);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);

        MaxNetworkResponseInfo chosenBidInfo = networkInfoHelper.getWinningResponse(ad);

        if (chosenBidInfo != null) {
            tracking.AdFlags flagsParameter = new tracking.AdFlags.Builder()
                    .bidding(chosenBidInfo.isBidding())
                    .segment(adParams.getSegment())
                    .format("banner")
                    .cached(isCachedImpression)
                    .build();

            eventParams.put("flags", networkInfoHelper.formatFlags(flagsParameter));
        }

        FAdsUtils.addCommonParams(eventParams);
        NetworkPlacementParams.INSTANCE.add(eventParams, networkName, networkPlacement);
        // The waterfall event gets the same parameters as the cached event, along with the request
        // latency.
        WaterfallUtils.sendWaterfallEvent(eventListener, MaxNetworkResponseInfo.AdLoadState.AD_LOADED, ad.getWaterfall(), ad.getRequestLatencyMillis(), eventParams);
        logging.FAdsLogger.Companion.log("bannerExtra loaded %s", eventParams);
        WaterfallUtils.logLoadedAd(ad);


        if (eventListener != null) {
            eventListener.FAdsEvent("ad_banner_cached", eventParams, networkInfoHelper.getCachedPriority());
        }

        WaterfallUtils.reportLoadResult(context, true, null);
        // Load time on the elapsed-since-boot clock, which does not jump when the wall clock
        // changes.
        lifeTime = SystemClock.elapsedRealtime();

        // The subclass hook runs after flags and events are set but before the refresh timer
        // restarts and before any impression.
        onBannerLoaded();

        if (firstAnswer) {
            firstAnswer = false;
        }

        refreshTimer.restart();
        updateAutoRefresh();
        WaterfallUtils.refreshState();

        // With the waterfall feature off, the impression is tried at once. With it on, the
        // impression waits until the owner calls setVisibility.
        if (!configReader.isEnabled(features.Feature.BANNER_EXTRA_WF)) {
            trySendImpression();
        }
    }

    @Override
    public final void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // Clears the ad and every impression flag so a failed load cannot report the impression of
        // an earlier ad.
        currentAd = null;
        isLoadPending = false;
        isBannerFailed = true;
        needSendImpression = false;
        isCachedImpression = false;

        if (isFirstRequest) {
            generateUid();
        }

        isBannerLoading = false;
        waterfallName = getErrorWaterfallName(error);
        waterfallTestName = WaterfallUtils.getErrorTestName(error);

        eventParams.clear();
        eventParams.put("id", uid);
        eventParams.put("connection", FAdsConnection.getConnectionType(context, false));
        // The error message is formatted, and the numeric code is added as a string.
        eventParams.put("error", FAdsUtils.formatErrorMessage(error.getMessage()));
        eventParams.put("error_code", String.valueOf(error.getCode()));
        eventParams.put("adUnit", adUnitId);
        eventParams.put("waterfallsStates", reporting.WaterfallStates.Companion.buildStates(configReader, waterfallRecord, WaterfallTypes.Companion.get()));

        FAdsUtils.putIfNotEmpty(eventParams, "waterfall", waterfallName);
        FAdsUtils.putIfNotEmpty(eventParams, "waterfallTestName", waterfallTestName);
        FAdsUtils.addCommonParams(eventParams);
        WaterfallUtils.sendWaterfallEvent(eventListener, MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD, error.getWaterfall(), error.getRequestLatencyMillis(), eventParams);
        logging.FAdsLogger.Companion.log("bannerExtra failed to load. %s", eventParams);

        WaterfallUtils.logLoadError(error);

        if (eventListener != null) {
            eventListener.FAdsEvent("ad_banner_failed", eventParams, EventPriority.DEFAULT.getValue());
        }

        // The error reporter is told after the events are sent; the subclass hook runs last, after
        // refresh state is updated.
        errorReporter.onLoadFailed(adUnitId, error);
        WaterfallUtils.reportLoadResult(context, false, error.toString());

        if (firstAnswer) {
            firstAnswer = false;
        }
        updateAutoRefresh();
        WaterfallUtils.refreshState();
        onBannerLoadFailed();
    }

    @Override
    public final void onAdDisplayed(final MaxAd ad) {
        this.currentAd = ad;
        this.creativeId = ad.getCreativeId() != null ? ad.getCreativeId() : "";
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        this.revenue = ad.getRevenue();
        this.networkName = ad.getNetworkName();
        this.adUnitId = ad.getAdUnitId();
        this.networkPlacement = ad.getNetworkPlacement();

        logging.FAdsLogger.Companion.log("bannerExtra onAdDisplayed %s", uid);
    }

    @Override
    public final void onAdClicked(final MaxAd ad) {
        this.currentAd = ad;
        fillEventParams(ad);

        // The tracker is called before EVENT_ID and USER_ID are added, so only the listener events
        // below carry those two keys.
        eventTracker.logEvent("ad_banner_click", eventParams);

        eventParams.put("EVENT_ID", UUID.randomUUID().toString());
        eventParams.put("USER_ID", adParams.getUserId());

        logging.FAdsLogger.Companion.log("bannerExtra clicked %s", eventParams);

        placementHelper.onClick();

        if (eventListener != null) {
            eventListener.FAdsEventImmediately("ad_banner_click", eventParams, EventPriority.IMPORTANT.getValue());
            // The second event has the same parameters but the name returned by adjustEventName.
            eventListener.FAdsEventImmediatelyAdjust(usecase.AdjustEvents.adjustEventName("ad_banner_click"), eventParams, EventPriority.IMPORTANT.getValue());
        }
    }

    @Override
    public final void onAdExpanded(final MaxAd ad) {
        this.currentAd = ad;
        fillEventParams(ad);

        // The event itself is emitted by lifecycleReporter, using the parameters fillEventParams
        // just built.
        lifecycleReporter.onExpanded(eventListener, eventParams);

        logging.FAdsLogger.Companion.log("bannerExtra expanded %s ", uid);
    }

    @Override
    public final void onAdCollapsed(final MaxAd ad) {
        this.currentAd = ad;
        fillEventParams(ad);

        lifecycleReporter.onCollapsed(eventListener, eventParams);

        logging.FAdsLogger.Companion.log("bannerExtra collapsed %s", uid);
    }

    @Override
    public final void onAdHidden(final MaxAd ad) {
        this.currentAd = ad;

        logging.FAdsLogger.Companion.log("bannerExtra onAdHidden  %s ", uid);
    }

    @Override
    public final void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        // A failed display drops the ad, so later impression flags will not use its winning
        // response.
        this.currentAd = null;

        logging.FAdsLogger.Companion.log("bannerExtra onAdDisplayFailed %s , error: %s ", uid, error.toString());
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // The revenue tracker gets values read from this callback's ad.
        adRevenueTracker.trackRevenue(ad.getNetworkName(), ad.getAdUnitId(), ad.getFormat().getLabel(), ad.getRevenue(), eventListener);

        this.currentAd = ad;
        this.adReviewCreativeId = ad.getAdReviewCreativeId() != null ? ad.getAdReviewCreativeId() : "";
        // The reporter gets the stored revenue from the last load or display, which can differ
        // from this ad's own revenue.
        revenueReporter.report(ad, eventListener, AdFormatType.BANNER, getRevenue());

        logging.FAdsLogger.Companion.log("bannerExtra onAdRevenuePaid: %s revenue: %s, %s ", uid, ad.getRevenue(), ad.toString());
    }

    public void setVisibility(int visibility) {
        if (adView != null) {
            // Hiding pauses auto-refresh, but showing does not start it again; updateAutoRefresh
            // handles that.
            adView.setVisibility(visibility);

            if (visibility != View.VISIBLE) {
                pauseAutoRefresh();
            }

            logging.FAdsLogger.Companion.log("bannerExtra, setVisibility before onImpression");

            // Called for every visibility value; the guard in trySendImpression lets it through
            // only when the view becomes visible with an impression pending.
            trySendImpression();
        }
    }

    public long getRefreshTimeout() {
        // Falls back to 5000 when no timer exists, the same default used to build the timer.
        return refreshTimer != null ? refreshTimer.getTimeout() : 5000;
    }

    public final double getRevenue() {
        return revenue;
    }

    /**
     * Resolved network name from the last successful load; empty before one.
     */
    public String networkLabel = "";
    public String revenuePrecision = "";
    /**
     * Waterfall of the last loaded ad, read by the Google check in trySendImpression; cleared by
     * destroy.
     */
    public MaxAdWaterfallInfo waterfallInfo;
    public String dspId = "";
    public String dspName = "";
    public String waterfallName = "";
    public String waterfallTestName = "";

    @Override
    public String toString() {
        // Includes the state flags and ad size used to find a banner in logs; isAdaptive prints
        // through AtomicBoolean's own toString.
        return "BannerExtra{" +
                "UID='" + uid + '\'' +
                ", lifeTime=" + lifeTime +
                ", wasShown=" + wasShown +
                ", readyToSwap=" + readyToSwap +
                ", isBannerSwamped=" + isSwamped +
                ", active=" + active +
                ", isLoaded=" + isLoaded +
                ", isBannerLoading=" + isBannerLoading +
                ", isStartShowing=" + isStartShowing +
                ", isEnableAdaptiveBanner=" + isAdaptive +
                ", isBannerFailed=" + isBannerFailed +
                ", firstAnswer=" + firstAnswer +
                ", refreshTimeServer=" + refreshTimeServer +
                ", creativeId='" + creativeId + '\'' +
                ", adMaxWidth=" + adWidth +
                ", adMaxHeight=" + adHeight +
                ", isNeedSendImpression=" + needSendImpression +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BannerExtra FAdsbanner = (BannerExtra) o;

        if (lifeTime != FAdsbanner.lifeTime) return false;
        if (wasShown != FAdsbanner.wasShown) return false;
        if (readyToSwap != FAdsbanner.readyToSwap) return false;
        if (isSwamped != FAdsbanner.isSwamped) return false;
        if (active != FAdsbanner.active) return false;
        if (isLoaded != FAdsbanner.isLoaded) return false;
        if (isBannerLoading != FAdsbanner.isBannerLoading) return false;
        if (isStartShowing != FAdsbanner.isStartShowing) return false;
        // AtomicBoolean keeps the identity equals from Object, so the values are compared through
        // get.
        if (isAdaptive.get() != FAdsbanner.isAdaptive.get()) return false;
        if (isBannerFailed != FAdsbanner.isBannerFailed) return false;
        if (firstAnswer != FAdsbanner.firstAnswer) return false;
        if (refreshTimeServer != FAdsbanner.refreshTimeServer) return false;
        // uid is compared without a null check; it starts as a placeholder string and is only ever
        // replaced by a UUID.
        if (!uid.equals(FAdsbanner.uid)) return false;
        if (eventListener != null ? !eventListener.equals(FAdsbanner.eventListener) : FAdsbanner.eventListener != null)
            return false;
        if (adParams != null ? !adParams.equals(FAdsbanner.adParams) : FAdsbanner.adParams != null)
            return false;
        if (pendingParams != null ? !pendingParams.equals(FAdsbanner.pendingParams) : FAdsbanner.pendingParams != null)
            return false;
        if (containerSize != null ? !containerSize.equals(FAdsbanner.containerSize) : FAdsbanner.containerSize != null)
            return false;
        if (refreshTimer != null ? !refreshTimer.equals(FAdsbanner.refreshTimer) : FAdsbanner.refreshTimer != null)
            return false;
        if (placement != null ? !placement.equals(FAdsbanner.placement) : FAdsbanner.placement != null)
            return false;
        if (tag != null ? !tag.equals(FAdsbanner.tag) : FAdsbanner.tag != null) return false;
        if (creativeId != null ? !creativeId.equals(FAdsbanner.creativeId) : FAdsbanner.creativeId != null)
            return false;
        // The view is compared with its own equals, so two banners are equal only if they hold the
        // same view or both hold none.
        return adView != null ? adView.equals(FAdsbanner.adView) : FAdsbanner.adView == null;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so objects that are equal always produce the same hash.
        int result = uid.hashCode();
        // A long is folded by XOR of its high and low 32 bits. For example, 0x0000000100000002
        // gives 1 ^ 2 = 3.
        result = 31 * result + (int) (lifeTime ^ (lifeTime >>> 32));
        result = 31 * result + (wasShown ? 1 : 0);
        result = 31 * result + (readyToSwap ? 1 : 0);
        result = 31 * result + (isSwamped ? 1 : 0);
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + (isLoaded ? 1 : 0);
        result = 31 * result + (isBannerLoading ? 1 : 0);
        result = 31 * result + (isStartShowing ? 1 : 0);
        result = 31 * result + (isAdaptive.get() ? 1 : 0);
        result = 31 * result + (isBannerFailed ? 1 : 0);
        result = 31 * result + (eventListener != null ? eventListener.hashCode() : 0);
        result = 31 * result + (adParams != null ? adParams.hashCode() : 0);
        result = 31 * result + (pendingParams != null ? pendingParams.hashCode() : 0);
        result = 31 * result + (containerSize != null ? containerSize.hashCode() : 0);
        result = 31 * result + (refreshTimer != null ? refreshTimer.hashCode() : 0);
        result = 31 * result + (firstAnswer ? 1 : 0);
        result = 31 * result + (int) (refreshTimeServer ^ (refreshTimeServer >>> 32));
        result = 31 * result + (placement != null ? placement.hashCode() : 0);
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        result = 31 * result + (creativeId != null ? creativeId.hashCode() : 0);
        result = 31 * result + (adView != null ? adView.hashCode() : 0);
        return result;
    }

    public void sendSdkData(String event, String key, String value) {
        // Skipped until a network is known, which means before the first load or display callback
        // sets networkName.
        if (eventListener == null || TextUtils.isEmpty(networkName)) {
            return;
        }

        HashMap<String, String> composedParams = new HashMap<>();
        composedParams.put("event", event);
        composedParams.put(key, value);
        // The raw network name is sent here, not the resolved name used in the banner events.
        composedParams.put("network", networkName);
        FAdsUtils.addCommonParams(composedParams);

        eventListener.FAdsEventImmediately("ad_sdk_data", composedParams, EventPriority.DEFAULT.getValue());
    }

    public void setPendingAction(Function0 pendingAction) {
        // Replaces any earlier action; the new one runs at the start of each loadBanner from then
        // on.
        this.pendingAction = pendingAction;
    }
}
