package com.lanbezo.admobmediation.banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.lanbezo.admobmediation.AdCallback
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsConnectivity
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsCustomBannerViewGroup
import com.lanbezo.admobmediation.NumberUtils
import com.lanbezo.admobmediation.ActivityTimer
import com.lanbezo.admobmediation.TimeUtils
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider
import com.lanbezo.admobmediation.reporting.ReportingSink
import usecase.BackgroundTimeTrackingUseCase
import usecase.PrepareParamsForEventUseCase
import ads.TimeBounds
import java.util.concurrent.atomic.AtomicLong

/**
 * Orchestrates display, refresh, and failover between a pair of
 * [BannerAdController]s (WaterFall banners).
 *
 * One banner is the "current" one — visible to the user. The other acts
 * as a standby that pre-loads while ads are shown. When the current
 * banner's show time ends, we swap to standby if it's loaded and
 * kick off a reload of the former current.
 */
internal class BannerControllerImpl(
    activity: Activity,
    layout: FAdsCustomBannerViewGroup,
    fAdsParams: FAdsParams,
    adReporter: ReportingSink?,
    private val taskExecutor: ActivityTimer,
    fAdsPrepareParamsForEventUseCase: PrepareParamsForEventUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    bannerStrategy: BannerStrategy,
) : BannerController {

    /** Raw host view group — children are set directly during container-reset healing. */
    private val container: FAdsCustomBannerViewGroup = layout

    /** FAdsParams for this banner set. */
    private val adsParams: FAdsParams = fAdsParams

    /**
     * [AdsFeature.IS_BANNER_DYN_SHOW_TIME] is read every time a show
     * interval is resolved.
     */
    private val featureFlagProvider: FeatureFlagProvider = featureFlagProvider

    private var activity: Activity? = activity

    private var initial: Boolean = true

    /**
     * Visibility flag for the container. `true` when [setVisibility3]
     * set the container to VISIBLE.
     */
    private var shown: Boolean = false

    private var loadActive: Boolean = false
    private var autoRefresh: Boolean = false
    private var timerRestartStarted: Boolean = false
    private var customPaused: Boolean = false

    /** Current dynamic show time in milliseconds, created on first use. */
    private val showTimeAtomic: Lazy<AtomicLong> = lazy {
        // Seeded lazily from the refresh interval on first read, e.g. 15000 ms with no banner
        // size.
        createShowTimeAtomic(this)
    }

    private var bannerPrimary: BannerAdController? = null
    private var bannerSecondary: BannerAdController? = null
    private var currentBanner: BannerAdController

    private val bannerStrategy: BannerStrategy = bannerStrategy
    private var manualDelays: FAdsBannerConfig? = null

    init {
        // The primary slot starts as the current banner.
        currentBanner = PrimaryBanner(
            activity, adReporter, fAdsPrepareParamsForEventUseCase,
            fAdsBackgroundTimeTrackingUseCase, this, fAdsParams, featureFlagProvider,
        )
        bannerSecondary = SecondaryBanner(
            activity, adReporter, fAdsPrepareParamsForEventUseCase,
            fAdsBackgroundTimeTrackingUseCase, this, fAdsParams, featureFlagProvider,
        )

        bannerPrimary = currentBanner

        // Both slots start with isNoFill false and the same callbackTag.
        bannerPrimary!!.setDisabled(false)
        bannerPrimary!!.setWaterfallStates("double_views")
        bannerSecondary!!.setDisabled(false)
        bannerSecondary!!.setWaterfallStates("double_views")

        // Runs after both slots exist because placeBanner logs both and adds the current banner's
        // view.
        placeBanner(layout)
        // Read from the constructor params only. updateParams does not change it.
        manualDelays = fAdsParams.getBannerConfig()
    }

    /** Primary slot's load callbacks → refresh scheduling. */
    private class PrimaryBanner(
        activity: Activity,
        adReporter: ReportingSink?,
        prepareParamsForEventUseCase: PrepareParamsForEventUseCase,
        ref: BackgroundTimeTrackingUseCase,
        private val parent: BannerControllerImpl,
        adsParams: FAdsParams,
        featureFlagProvider: FeatureFlagProvider,
    ) : BannerAdController(
        activity, adsParams, adReporter,
        prepareParamsForEventUseCase, featureFlagProvider, ref,
    ) {
        /**
         * A loaded slot goes through handleBannerEvent, which may swap it in.
         */
        override fun onAdLoad() {
            isFirstLoad = false
            parent.onBannerLoaded(parent, this)
        }

        /**
         * A failed slot goes to scheduleLoad, which retries after its timeoutValue.
         */
        override fun onAdFailedToLoad() {
            parent.onBannerLoadFailed(parent, this)
        }
    }

    /** Secondary slot's load callbacks → refresh scheduling. */
    private class SecondaryBanner(
        activity: Activity,
        adReporter: ReportingSink?,
        prepareParamsForEventUseCase: PrepareParamsForEventUseCase,
        ref: BackgroundTimeTrackingUseCase,
        private val parent: BannerControllerImpl,
        adsParams: FAdsParams,
        featureFlagProvider: FeatureFlagProvider,
    ) : BannerAdController(
        activity, adsParams, adReporter,
        prepareParamsForEventUseCase, featureFlagProvider, ref,
    ) {
        override fun onAdLoad() {
            isFirstLoad = false
            parent.onBannerLoaded(parent, this)
        }

        override fun onAdFailedToLoad() {
            parent.onBannerLoadFailed(parent, this)
        }
    }

    // ── Basic controls ─────────────────────────────────────────────

    /** Dumps the state flags of the supplied banner to debug log. */
    private fun logBannerState(banner: BannerAdController) {
        FAdsUtils.logIfDebug("[Precache banner] loadCurrentBannerAfterPause isActiveLoad ${loadActive}")
        FAdsUtils.logIfDebug("[Precache banner] loadCurrentBannerAfterPause banner isActive ${banner.isVisible}")
        FAdsUtils.logIfDebug("[Precache banner] loadCurrentBannerAfterPause getIsBannerLoading ${banner.isLoading}")
        FAdsUtils.logIfDebug("[Precache banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted ${timerRestartStarted}")
        FAdsUtils.logIfDebug("[Precache banner] loadCurrentBannerAfterPause getIsBannerShowing ${banner.isShowing}")
        FAdsUtils.logIfDebug("[Precache banner] loadCurrentBannerAfterPause banner isLoaded ${banner.isAdapterReady}")
    }

    /** Enables / disables load activity. */
    override fun setEnabled(active: Boolean) {
        this.loadActive = active
    }

    override fun onPause() {
        customPaused = true
        // Both slots lose gotoFlag while paused. setAutoRefresh sets it again on the slots it
        // loads.
        bannerPrimary?.setVisibleFlag(false)
        bannerSecondary?.setVisibleFlag(false)
        // The container is hidden only if it was shown. shown stays true, so onResume restores it.
        // Hiding also turns auto-refresh off.
        if (shown) {
            setBannerVisibility(View.GONE)
        }
    }

    override fun onResume() {
        customPaused = false
        if (shown) {
            setBannerVisibility(View.VISIBLE)
        }
    }

    // ── Placement / params ─────────────────────────────────────────

    override fun setPlacement(placement: String?) {
        bannerPrimary?.placement = placement
        bannerSecondary?.placement = placement
    }

    override fun isAdUnitChanged(adUnit: String?): Boolean =
        currentBanner.isDifferentAdUnit(adUnit)

    fun updateParams(newFAdsParams: FAdsParams) {
        bannerPrimary?.let {
            it.setPendingParams(newFAdsParams)
            // Only the showing banner takes new params at once. The other keeps them as
            // pendingParams.
            if (currentBanner == it) it.setParams(newFAdsParams)
            FAdsUtils.logIfDebug("[Precache banner] first setFadsParamsUpdated ok")
        }
        bannerSecondary?.let {
            it.setPendingParams(newFAdsParams)
            if (currentBanner == it) it.setParams(newFAdsParams)
            FAdsUtils.logIfDebug("[Precache banner] second setFadsParamsUpdated ok")
        }
    }

    // ── Visibility ─────────────────────────────────────────────────

    /** Stores whether the container is shown and applies [visibility]. */
    override fun setContainerVisibility(visibility: Int) {

        // Stored before applying, so onPause and onResume know whether to restore visibility.
        shown = visibility == View.VISIBLE
        setBannerVisibility(visibility)
    }

    // ── Event listener + callback ──────────────────────────────────

    override fun setListener(listener: FAdsAdmobMediationListener?) {
        bannerPrimary?.setListener(listener)
        bannerSecondary?.setListener(listener)
    }

    override fun setOnBlockedNetworkListener(callback: AdCallback<String>?): String {
        // The callback goes to both slots so it keeps working after a swap. The returned value
        // comes from the current banner.
        if (currentBanner == bannerPrimary) {
            bannerSecondary?.setCallbackAndGetPackage(callback)
        } else {
            bannerPrimary?.setCallbackAndGetPackage(callback)
        }
        return currentBanner.setCallbackAndGetPackage(callback)
    }

    override fun reportEvent(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String,
    ) {
        currentBanner.sendDataEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    // ── Extra info / pause ─────────────────────────────────────────

    /** Pushes the ad-unit tag onto both banner state objects. */
    override fun setExtraData(tag: String?) {
        bannerPrimary?.tag = tag
        bannerSecondary?.tag = tag
    }

    override fun setPauseMode(pause: Boolean) {
        customPaused = pause
        FAdsUtils.logIfDebug("[Precache banner] setCustomPause: $pause")
    }

    // ── Teardown ───────────────────────────────────────────────────

    /**
     * Full teardown. Cancels pending tasks, destroys both ad managers,
     * clears the host container and releases the banners and the activity.
     */
    override fun destroy() {
        // Pending tasks are cancelled first so none runs against banners being destroyed and
        // released below.
        taskExecutor.clear()
        setEnabled(false)
        bannerPrimary?.setVisibleFlag(false)
        bannerPrimary?.destroy()
        bannerSecondary?.setVisibleFlag(false)
        bannerSecondary?.destroy()
        container.removeAllViews()
        bannerPrimary = null
        bannerSecondary = null
        activity = null
    }

    /**
     * Returns the held activity, which is null after destroy3.
     */
    override fun getActivity(): Activity? = activity

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    // ── State getters ──────────────────────────────────────────────

    override fun isPaused(): Boolean = customPaused

    override fun isNeedOnScreen(): Boolean = shown

    override fun isBannerAdaptive(): Boolean = currentBanner.isAdaptive

    override fun getManualDelays(): FAdsBannerConfig? = manualDelays

    // ── Internals ──────────────────────────────────────────────────

    /** Handles a loaded banner: adjusts the show time and swaps banners when allowed. */
    private fun handleBannerEvent(banner: BannerAdController) {
        // Shortens the dynamic show time by one step, only after the first swap (initial false)
        // and while the current banner is showing.
        if (featureFlagProvider.isEnabled(AdsFeature.IS_BANNER_DYN_SHOW_TIME) && currentBanner.isShowing && !initial) {
            updateRefreshInterval(false)
        }
        if (canSwapBanners()) {
            ensureViewAttached()
            maybeSwapBanners(banner)
        }
    }

    /** Swaps banners when [banner] and the current banner are in a swappable state. */
    private fun maybeSwapBanners(banner: BannerAdController) {
        if (canSwapBanners()) {
            // Because && binds tighter than ||, this reads (!isNewFlag && !initial) || banner ==
            // currentBanner. The inner swap is reached only when banner is the current one,
            // initial is still true, the current banner is not isNewFlag and it isActual; that
            // path leaves initial set.
            if (!currentBanner.isFirstLoad && !initial || banner == currentBanner) {
                if (!currentBanner.isFirstLoad && initial && currentBanner.isVisible) {
                    swapBanners()
                }
            } else {
                // Reached when a banner other than the current one loaded while the current is
                // isNewFlag or initial is still true. This is the only place initial is cleared,
                // which also enables the show-time decrease in handleBannerEvent.
                initial = false
                swapBanners()
            }
        }
    }

    /** Shows the standby banner if it is ready, otherwise restarts loading. */
    private fun swapBanners() {
        FAdsUtils.logIfDebug("[Precache banner] swapBanners")
        when {
            !currentBanner.isShowing && currentBanner == bannerPrimary && bannerSecondary?.isAdapterReady == true -> {
                bannerPrimary?.setAdapterReadyFlag(false)
                bannerPrimary?.isFirstLoad = false
                bannerSecondary?.isFirstLoad = false
                FAdsUtils.logIfDebug(
                    "[Precache banner] banner swap uuid(second) = ${bannerPrimary?.isRequestId}" +
                        " to banner uuid(first) = ${bannerSecondary?.isRequestId}"
                )
                // currentBanner must be switched first: attachCurrentBannerIfDetached calls
                // waitAndPreparedParams on currentBanner, and both delays below are looked up by
                // the new current banner's network.
                bannerSecondary?.let { currentBanner = it }
                attachCurrentBannerIfDetached(bannerSecondary)
                // The former current banner is reloaded only after the new one's show time, so the
                // pair never loads both slots at once.
                taskExecutor.runDelayed(
                    { reloadFirst(this) },
                    getShowTimeByBlock(currentBanner.networkName)
                )
                bannerSecondary?.visibility = View.VISIBLE
                currentBanner.isShowing = true
                val delayResume = getShowPeriod(currentBanner.networkName)
                // Ends the new banner's show period after the zone time. Its follow-up swap is
                // gated by isReadyForAuction, as in the mirror branch below.
                taskExecutor.runDelayed({ finishSwitchLoad(this) }, delayResume)
                currentBanner.markLoaded()
                return
            }

            !currentBanner.isShowing && currentBanner == bannerSecondary && bannerPrimary?.isAdapterReady == true -> {
                bannerSecondary?.setAdapterReadyFlag(false)
                bannerSecondary?.isFirstLoad = false
                bannerPrimary?.isFirstLoad = false
                FAdsUtils.logIfDebug(
                    "[Precache banner] banner swap uuid(second) = ${bannerSecondary?.isRequestId}" +
                        " to banner uuid(first) = ${bannerPrimary?.isRequestId}"
                )
                bannerPrimary?.let { currentBanner = it }
                attachCurrentBannerIfDetached(bannerPrimary)
                bannerPrimary?.visibility = View.VISIBLE
                taskExecutor.runDelayed(
                    { reloadSecondary(this) },
                    getShowTimeByBlock(currentBanner.networkName)
                )
                currentBanner.isShowing = true
                val swapResumeDelay = getShowPeriod(currentBanner.networkName)
                taskExecutor.runDelayed({ resumeCurrentBanner(this) }, swapResumeDelay)
                currentBanner.markLoaded()
                return
            }

            // With no standby ready, the current banner itself starts a show period if it is ready
            // but not yet marked loaded, and the other slot is asked to load.
            !currentBanner.isShowing && !currentBanner.isLoaded && currentBanner.isAdapterReady -> {
                scheduleSwitchLoad(currentBanner)
                val bannerForReload = if (currentBanner == bannerPrimary) bannerSecondary else bannerPrimary
                loadCurrentBannerAfterPause(bannerForReload)
            }
        }
        // Each swap attempt with the current banner flagged isNewFlag lengthens the dynamic show
        // time by one step. handleBannerEvent shortens it by one step on later loads.
        if (featureFlagProvider.isEnabled(AdsFeature.IS_BANNER_DYN_SHOW_TIME) && currentBanner.isFirstLoad) {
            updateRefreshInterval(true)
        }
    }

    /**
     * Adds the new banner's view to the container if it isn't
     * already attached. Visibility toggling is not handled here.
     *
     * @param newBannerAd  WF banner we are about to show.
     */
    private fun attachCurrentBannerIfDetached(newBannerAd: BannerAdController?) {
        currentBanner.applyParams()
        // The container is cleared only when the controller has no parent. A null banner leaves
        // the container empty.
        if (newBannerAd == null || newBannerAd.parent == null) {
            container.removeAllViews()
            newBannerAd?.let { container.addView(it.adView) }
        }
    }

    /**
     * Ensures the container has exactly one child attached — rebuilds it
     * otherwise. No-op when exactly one child is present.
     */
    private fun ensureViewAttached() {
        // Any count other than one, including zero, rebuilds the container. The view is added
        // hidden and made visible only if the container is meant to be shown.
        if (container.childCount != 1) {
            FAdsUtils.logIfDebug(
                "[Precache banner] layout's children count: ${container.childCount} \nResetting layout..."
            )
            container.removeAllViews()
            attachIfDetached(currentBanner)
            if (shown) {
                currentBanner.visibility = View.VISIBLE
            }
        }
    }

    /** Attaches the view of [neverShownView] hidden if it isn't already attached. */
    private fun attachIfDetached(neverShownView: BannerAdController?) {
        val view = neverShownView
        if (view != null && view.parent == null) {
            container.addView(view.adView)
            // Added as GONE so a newly attached standby is never shown before a swap.
            view.visibility = View.GONE
        }
    }

    /**
     * Loads [activeBanner] right away, or after the show time when the
     * current banner is neither pending nor idle. Logs the banner state
     * when loading isn't allowed.
     */
    private fun loadCurrentBannerAfterPause(activeBanner: BannerAdController?) {
        if (!loadActive || !isAllowLoadBanner(activeBanner)) {
            FAdsUtils.logIfDebug("[Precache banner] loadCurrentBannerAfterPause state error: ")
            if (activeBanner != null) {
                logBannerState(activeBanner)
            }
            return
        }
        FAdsUtils.logIfDebug("[Precache banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
        // Loads immediately when the current banner is pending or neither loading nor ready.
        // Otherwise the load waits one show time and the gates are checked again when the timer
        // fires, since state can change meanwhile.
        if (isDefaultBannerPending() || isCurrentBannerIdle()) {
            FAdsUtils.logIfDebug("[Precache banner] try to load banner with auction")
            loadBanner(activeBanner)
            return
        }
        if (activeBanner != null) {
            FAdsUtils.logIfDebug("[Precache banner] try to load banner with auction with pause")
            taskExecutor.runDelayed(
                { loadCurrentBannerAfterPauseWithTimer(this, activeBanner) },
                getShowTimeByBlock(currentBanner.networkName)
            )
        }
    }

    /** True when the current banner is flagged new and not showing. */
    private fun isDefaultBannerPending(): Boolean =
        currentBanner.isFirstLoad && !currentBanner.isShowing

    /** True while loading is active and the current banner is neither loading nor ready. */
    private fun isCurrentBannerIdle(): Boolean =
        loadActive && !currentBanner.isLoading && !currentBanner.isAdapterReady

    /** Starts an auction on [banner] if its ad params are set. */
    private fun loadBanner(banner: BannerAdController?) {
        // A slot without adParams is not loaded, and only an error is logged.
        if (banner != null && banner.adParams != null) {
            banner.load()
            return
        }
        FAdsUtils.logIfDebug("[Precache banner] error: banner is not exist")
    }

    /**
     * Parent-lifecycle gate (auto-refresh, current banner visible, not
     * paused, load active). Does NOT consider the target banner's adapter
     * state — see [isAllowLoadBanner] for that.
     */
    private fun isReadyForAuction(): Boolean {
        // All four must hold: auto-refresh on, current banner visible, not paused and loading
        // active.
        return autoRefresh && currentBanner.visibility == View.VISIBLE && !customPaused && loadActive
    }

    /** [isReadyForAuction] plus an active network connection. */
    private fun canSwapBanners(): Boolean {
        return isReadyForAuction() && FAdsConnectivity.isConnected()
    }

    /** Returns the configured refresh interval in milliseconds. */
    private fun getCurrentRefreshInterval(): Long {
        val adsConfig = adsParams.adsConfig
        // delaySeconds is scaled by 1000 to milliseconds. Without a banner size the default is 15
        // s = 15000 ms.
        return if (adsConfig != null) TimeUtils.scale(adsConfig.delaySeconds(), 1000) else TimeUtils.secondsToMillis(15.0)
    }

    /**
     * Returns the show time to apply this cycle. Resolves to either the
     * static per-network time or the dynamically-adjusted value
     * stored in [showTimeAtomic], depending on the dynamic-interval flag.
     */
    private fun getShowTimeByBlock(networkName: String?): Long {
        return if (!featureFlagProvider.isEnabled(AdsFeature.IS_BANNER_DYN_SHOW_TIME)) {
            bannerStrategy.getShowDelay(networkName)
        } else {
            bannerStrategy.dynamicShowTime(showTimeAtomic.value.get(), getCurrentRefreshInterval(), networkName)
        }
    }

    /**
     * Resolves the effective resume delay for the network. Clamps the
     * current dynamic refresh interval to the `[minSeconds, maxSeconds]`
     * bounds and, when the network has an active time block,
     * raises the interval to the block's value.
     */
    private fun getShowPeriod(networkName: String?): Long {
        // Every caller passes currentBanner.networkName, so using it directly yields the same
        // static time.
        if (!featureFlagProvider.isEnabled(AdsFeature.IS_BANNER_DYN_SHOW_TIME)) {
            return bannerStrategy.getShowDelay(currentBanner.networkName)
        }
        val adsConfig = adsParams.adsConfig
        // Defaults apply without a banner size: 5 s = 5000 ms minimum, 60 s = 60000 ms maximum.
        val minSeconds = adsConfig?.minSeconds() ?: 5.0
        val minInterval = TimeUtils.secondsToMillis(minSeconds)
        val maxInterval = TimeUtils.secondsToMillis(adsConfig?.maxSeconds() ?: 60.0)
        val oldValue = showTimeAtomic.value.get()

        // Clamps and writes back, so later reads of showTimeAtomic see the bounded value. With the
        // defaults, a stored 3000 ms becomes 5000 ms and 70000 ms becomes 60000 ms.
        val resultTime = when {
            oldValue < minInterval -> {
                showTimeAtomic.value.set(minInterval)
                minInterval
            }
            oldValue > maxInterval -> {
                showTimeAtomic.value.set(maxInterval)
                maxInterval
            }
            else -> oldValue
        }

        val networkTimeBlock = bannerStrategy.networkTimeBlock(networkName)
        val blockedUntil = networkTimeBlock?.blockedUntil
        // A network time block can only raise the result. With 20000 ms and blockedUntil 30000,
        // 30000 is stored and returned.
        if (blockedUntil != null && resultTime < blockedUntil) {
            showTimeAtomic.value.set(blockedUntil)
        }
        val time = showTimeAtomic.value.get()
        FAdsUtils.logIfDebug("[Precache banner] getDynamicTimeToShow, min: $minInterval, max: $maxInterval, currentTime: $oldValue, is Blocked by NetworkTime: $blockedUntil, result time is: $time")
        return showTimeAtomic.value.get()
    }

    /** Toggles auto-refresh and, when enabled, swaps or restarts loading of the banners. */
    private fun setAutoRefresh(enabled: Boolean) {
        if (enabled != autoRefresh) {
            FAdsUtils.logIfDebug("[Precache banner] auto refresh = $enabled")
            autoRefresh = enabled
        }
        // Nothing more to do while loading is inactive or paused.
        if (!loadActive || customPaused) return

        if (autoRefresh) {
            FAdsUtils.logIfDebug("[Precache banner] set auto refresh enabled. isRefresh: $autoRefresh")
            // Compared by equality to the nullable slots. After destroy3 neither matches and
            // nothing happens.
            when (currentBanner) {
                bannerSecondary -> {
                    bannerSecondary?.setVisibleFlag(true)
                    if (bannerPrimary?.isAdapterReady == true) {
                        swapBanners()
                    } else {
                        tryLoadBanner(currentBanner)
                        if (!currentBanner.isLoading && bannerSecondary?.isAdapterReady == true) {
                            bannerPrimary?.setVisibleFlag(true)
                            loadCurrentBannerAfterPause(bannerPrimary)
                        } else {
                            // Prefers the secondary slot if it has never been shown, otherwise the
                            // primary.
                            val fallbackTarget = if (bannerSecondary?.childCount == 0) bannerSecondary else bannerPrimary
                            handleWfPotentialStop(fallbackTarget)
                        }
                    }
                }
                bannerPrimary -> {
                    bannerPrimary?.setVisibleFlag(true)
                    if (bannerSecondary?.isAdapterReady == true) {
                        swapBanners()
                    } else {
                        tryLoadBanner(currentBanner)
                        if (!currentBanner.isLoading && bannerPrimary?.isAdapterReady == true) {
                            bannerSecondary?.setVisibleFlag(true)
                            loadCurrentBannerAfterPause(bannerSecondary)
                        } else {
                            // Prefers the primary slot if it has never been shown, otherwise the
                            // secondary.
                            val fallbackTarget = if (bannerPrimary?.childCount == 0) bannerPrimary else bannerSecondary
                            handleWfPotentialStop(fallbackTarget)
                        }
                    }
                }
            }
        }
    }

    /**
     * Load gate — returns `true` only when every precondition to start
     * an auction on [activeBanner] is met (connected, not paused, active,
     * no load in flight, no scheduled retry, not showing, not yet ready).
     */
    private fun isAllowLoadBanner(activeBanner: BannerAdController?): Boolean {
        // activeBanner != null comes first so the later property reads are smart-cast and
        // short-circuit on null.
        return activeBanner != null
            && FAdsConnectivity.isConnected()
            && !customPaused
            && activeBanner.isVisible
            && !activeBanner.isLoading
            && !timerRestartStarted
            && !activeBanner.isShowing
            && !activeBanner.isAdapterReady
    }

    /** Restarts loading on [neverShownView] when the waterfall seems to have stopped. */
    private fun handleWfPotentialStop(neverShownView: BannerAdController?) {
        if (
            !currentBanner.isLoading
            && neverShownView != null
            && !neverShownView.isAdapterReady
            && FAdsConnectivity.isConnected()
            && !timerRestartStarted
        ) {
            neverShownView.setVisibleFlag(true)
            loadCurrentBannerAfterPause(neverShownView)

            // The index is used only in the log: 1 primary, 2 secondary, 0 otherwise.
            val index = when (neverShownView) {
                bannerPrimary -> 1
                bannerSecondary -> 2
                else -> 0
            }
            FAdsUtils.logIfDebug("[Precache banner] special case when WF banner is potential stopped, banner is: $index")
        }
    }

    /** Marks [newView] as loaded, starts its show period and schedules its end. */
    private fun scheduleSwitchLoad(newView: BannerAdController) {
        // The show period ends after the zone time. applyRetryState then clears it and may swap
        // again.
        newView.markLoaded()
        newView.isFirstLoad = false
        newView.isShowing = true
        taskExecutor.runDelayed({ applyRetryState(newView, this) }, getShowPeriod(currentBanner.networkName))
    }

    /**
     * Incrementally adjusts the refresh interval and clamps it to
     * `[TimeBounds.min(), TimeBounds.max()]`.
     */
    private fun updateRefreshInterval(isIncrease: Boolean) {
        val adsConfig = adsParams.adsConfig
        val interval = if (adsConfig != null) {
            TimeUtils.secondsToMillis(adsConfig.incrementSeconds())
        } else TimeUtils.secondsToMillis(2.5)
        val oldValue = showTimeAtomic.value.get()

        val newValue = if (isIncrease) {
            (oldValue + interval)
        } else (oldValue - interval)

        // These bounds come from TimeBounds, not from the banner size's min/max used in
        // getShowPeriod.
        val resultValue = NumberUtils.clamp(newValue, TimeBounds.min(), TimeBounds.max())

        FAdsUtils.logIfDebug(
            "[Precache banner] updateDynamicShowTime, isIncrease: $isIncrease, oldValue: $oldValue, newValue: $newValue, resultValue: $resultValue"
        )
        showTimeAtomic.value.set(resultValue)
    }

    /** Applies [visibility] to the container and current banner and toggles auto-refresh. */
    override fun setBannerVisibility(visibility: Int) {
        // Read before the assignments below. It only decides whether a change is logged.
        val hasChanged = visibility != currentBanner.visibility
        container.visibility = visibility
        currentBanner.visibility = visibility
        if (visibility != View.VISIBLE) {
            // Hiding turns auto-refresh off. Showing turns it on, which can swap or start a load
            // right away.
            setAutoRefresh(false)
            if (hasChanged) {
                FAdsUtils.logIfDebug("[Precache banner] hide with uuid = ${currentBanner.isRequestId}")
            }
        } else {
            setAutoRefresh(true)
            if (hasChanged) {
                FAdsUtils.logIfDebug("[Precache banner] show with uuid = ${currentBanner.isRequestId}")
            }
        }
    }

    /**
     * Schedules a delayed load for [newView].
     *
     * Gate — aborts when any precondition for a new load fails.
     */
    private fun scheduleLoad(newView: BannerAdController) {
        if (!isAllowLoadBanner(newView) || timerRestartStarted) return
        FAdsUtils.logIfDebug("[Precache banner] delay is: ${newView.timeoutValue}")
        // Set before scheduling, so further scheduleLoad calls and every isAllowLoadBanner check
        // refuse until retryDelayedLoad clears it. Only one delayed retry is pending at a time.
        timerRestartStarted = true
        taskExecutor.runDelayed({ retryDelayedLoad(this, newView) }, newView.timeoutValue)
    }

    /** Hides the container, attaches the current banner's view and logs both banners' layout params. */
    private fun placeBanner(banner: FrameLayout) {
        // The container stays INVISIBLE, keeping its space, until setVisibility3 applies a
        // visibility.
        banner.visibility = View.INVISIBLE
        try {
            if (banner.layoutParams != null) {
                addCurrentBannerView()
            } else {
                FAdsUtils.logIfDebug("[Precache banner] placeBanner error, getLayoutParams is empty")
            }
            FAdsUtils.logIfDebug(
                "[Precache banner] placeBanner ok, first: ${bannerPrimary?.layoutParams?.height} / ${bannerPrimary?.layoutParams?.width}, second: ${bannerSecondary?.layoutParams?.height} / ${bannerSecondary?.layoutParams?.width}"
            )
            // These casts throw if a slot's layoutParams is null or not FrameLayout.LayoutParams.
            // The catch below turns that into a log entry.
            val marginBottom = (bannerPrimary?.layoutParams as FrameLayout.LayoutParams).bottomMargin
            val secondBottomMargin = (bannerSecondary?.layoutParams as FrameLayout.LayoutParams).bottomMargin
            FAdsUtils.logIfDebug("[Precache banner] placeBanner ok, first bottomMargin: $marginBottom; second bottomMargin: $secondBottomMargin")
        } catch (e: Exception) {
            FAdsUtils.logIfDebug("[Precache banner] try to placeBanner error ${e.localizedMessage}")
        }
    }

    /** Adds the view dictated by [BannerAdController.getAdView]. */
    private fun addCurrentBannerView() {
        val view = currentBanner.adView
        if (view != null) {
            container.addView(view)
        } else {
            FAdsUtils.logIfDebug("[Precache banner] error addAllView, reason: view null")
        }
    }

    /** Starts the show period of [newView] when it is ready but not yet shown. */
    private fun tryLoadBanner(newView: BannerAdController) {
        // Only a ready, unshown slot that is not isNewFlag and not yet marked loaded starts a show
        // period.
        if (!newView.isFirstLoad && newView.isAdapterReady && !newView.isShowing && !newView.isLoaded) {
            scheduleSwitchLoad(newView)
        }
    }

    override fun load() {
        loadCurrentBannerAfterPause(currentBanner)
    }

    /** Ends the current banner's show period and swaps again if ready. */
    private fun finishSwitchLoad(c: BannerControllerImpl) {
        val newView = c.currentBanner
        newView.isShowing = false
        newView.isFirstLoad = true
        // Swaps again only if the lifecycle gate still holds when the show period ends.
        if (c.isReadyForAuction()) {
            c.swapBanners()
        }
    }

    /** Ends [newView]'s show period and swaps again if ready. */
    private fun applyRetryState(newView: BannerAdController, c: BannerControllerImpl) {
        newView.isFirstLoad = true
        newView.isShowing = false
        if (c.isReadyForAuction()) {
            c.swapBanners()
        }
    }

    /** Loads the secondary banner after its show time if allowed. */
    private fun reloadSecondary(c: BannerControllerImpl) {
        // Re-checked at fire time because the slot may have started loading or become ready during
        // the delay.
        if (c.loadActive && c.isAllowLoadBanner(c.bannerSecondary)) {
            c.loadBanner(c.bannerSecondary)
        }
    }

    /** Loads the primary banner after its show time if allowed. */
    private fun reloadFirst(c: BannerControllerImpl) {
        if (c.loadActive && c.isAllowLoadBanner(c.bannerPrimary)) {
            c.loadBanner(c.bannerPrimary)
        }
    }

    /** Ends the current banner's show period and swaps again if ready. */
    private fun resumeCurrentBanner(c: BannerControllerImpl) {
        val newView = c.currentBanner
        newView.isShowing = false
        newView.isFirstLoad = true
        // Swaps again only if the lifecycle gate still holds, as finishSwitchLoad does.
        if (c.isReadyForAuction()) {
            c.swapBanners()
        }
    }

    private fun onBannerLoaded(c: BannerControllerImpl, snapshot: BannerAdController) {
        c.handleBannerEvent(snapshot)
    }

    private fun onBannerLoadFailed(c: BannerControllerImpl, snapshot: BannerAdController) {
        c.scheduleLoad(snapshot)
    }

    /**
     * If all load gates still hold, fires an auction on [newView];
     * otherwise logs its state.
     */
    private fun loadCurrentBannerAfterPauseWithTimer(c: BannerControllerImpl, newView: BannerAdController) {
        // Gates are re-evaluated after the delay. If they fail, nothing is loaded and only the
        // state is logged.
        if (c.loadActive && c.isAllowLoadBanner(newView)) {
            c.loadBanner(newView)
        } else {
            c.logBannerState(newView)
            FAdsUtils.logIfDebug("[Precache banner] loadCurrentBannerAfterPause state error after timer: ${Unit}")
        }
    }

    /** Clears the restart-timer flag and loads [newView] if allowed. */
    private fun retryDelayedLoad(c: BannerControllerImpl, newView: BannerAdController) {
        // Cleared before the gate runs, because isAllowLoadBanner refuses any load while
        // timerRestartStarted is true; checking first would always fail here.
        c.timerRestartStarted = false
        if (c.isAllowLoadBanner(newView)) {
            c.loadBanner(newView)
        } else {
            FAdsUtils.logIfDebug("[Precache banner] error restart banner load isAllowLoadBanner: ${false}")
        }
    }

    /** Seeds the show-time atomic with the current refresh interval. */
    private fun createShowTimeAtomic(c: BannerControllerImpl): AtomicLong {
        return AtomicLong(c.getCurrentRefreshInterval())
    }
}
