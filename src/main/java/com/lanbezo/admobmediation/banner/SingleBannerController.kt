package com.lanbezo.admobmediation.banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.lanbezo.admobmediation.AdCallback
import com.lanbezo.admobmediation.ConnectivityChecker
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsCustomBannerViewGroup
import com.lanbezo.admobmediation.FAdsLogger
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.TaskExecutor
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider
import com.lanbezo.admobmediation.reporting.EventReporter
import usecase.BackgroundTimeTrackingUseCase
import usecase.PrepareParamsForEventUseCase

/**
 * Drives one banner in the layout. It loads the ad, swaps it into view once ready, then schedules
 * the next load after a delay that depends on the network.
 */
class SingleBannerController(
    activity: Activity,
    private val layout: FAdsCustomBannerViewGroup,
    private val fAdsParams: FAdsParams,
    fAdsEventReporter: EventReporter?,
    private val taskExecutor: TaskExecutor,
    fAdsPrepareParamsForEventUseCase: PrepareParamsForEventUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsBannerPrecacheTimeUseCase: BannerPrecacheTimeUseCase
) : BannerController {
    private val currentBanner: BannerAdController
    private var autoRefresh = false
    private var customPause = false
    private var bannerPlacement: BannerPlacement? = null
    private var activity: Activity?
    private var active = false
    private var visible = false
    private var precacheTimeUseCase: BannerPrecacheTimeUseCase
    /**
     * Keeps at most one retry timer pending. canLoadBanner also refuses to load while this flag is
     * set.
     */
    private var restartTimerStarted = false

    init {
        this.activity = activity

        // init banners
        currentBanner = object : BannerAdController(
            activity, fAdsParams, fAdsEventReporter, fAdsPrepareParamsForEventUseCase,
            featureFlagProvider, fAdsBackgroundTimeTrackingUseCase
        ) {
            // After each load attempt, first-load is cleared and the result is shown if the layout
            // can take it.
            override fun onLoadAttemptFinished() {
                setFirstLoad(false)
                this@SingleBannerController.ensureLayoutThenSwap()
            }

            // A failed load retries after getTimeoutValue.
            override fun onLoadAttemptFailed() {
                this@SingleBannerController.scheduleDelayedPrecache()
            }

        }
        currentBanner.setDisabled(false)
        currentBanner.setWaterfallStates("manual_refresh")

        // init precache time use case
        precacheTimeUseCase = fAdsBannerPrecacheTimeUseCase

        // place banner to layout
        placeBannerInLayout(layout)

        bannerPlacement = fAdsParams.getBannerPlacement()
    }

    /**
     * The flag is raised before scheduling and cleared first inside the task. canLoadBanner is
     * false while it is set, so clearing it any later would make the re-check always fail.
     */
    private fun scheduleDelayedPrecache() {
        if (canLoadBanner(currentBanner)) {
            if (!restartTimerStarted) {
                FAdsLogger.logIfDebug("[Precache single banner] delay is: " + currentBanner.getTimeoutValue())
                restartTimerStarted = true
                taskExecutor.schedule(
                    {
                        restartTimerStarted = false
                        if (canLoadBanner(currentBanner)) {
                            loadBannerWithAuction()
                        } else {
                            FAdsLogger.logIfDebug(
                                "[Precache single banner]" +
                                        " error restart banner load isAllowLoadBanner: false"
                            )
                        }
                    },
                    currentBanner.getTimeoutValue()
                )
            }
        }
    }

    /**
     * Restarts loading when refresh is turned on while nothing is loading and no retry timer is
     * pending. Without this, the banner would sit idle after being shown again.
     */
    private fun handlePotentialStop() {
        if (!currentBanner.isLoading() &&
            ConnectivityChecker.isConnected()
            && !restartTimerStarted
        ) {
            currentBanner.setRefreshEnabled(true)
            loadCurrentBannerAfterPause()
            FAdsLogger.logIfDebug("[Precache single banner] special case when WF banner is potential stopped")
        }
    }

    private fun canLoadNextBanner(): Boolean {
        return currentBanner.isNewFlag() && !currentBanner.isDestroyed()
    }

    /**
     * When the controller is active, idle and has nothing loaded, it reloads at once instead of
     * waiting for the precache delay.
     */
    private fun shouldLoadWithPause(): Boolean {
        return active && !currentBanner.isLoading() && !currentBanner.isAdapterReady()
    }

    /**
     * This is the condition for placing a banner: auto refresh on, banner VISIBLE, not
     * custom-paused, and active.
     */
    private fun isBannerLoading(): Boolean {
        return (autoRefresh && currentBanner.getVisibility() == View.VISIBLE
                && !customPause && active)
    }

    override fun isAdaptive(): Boolean {
        return currentBanner.isAdaptive()
    }

    override fun isVisible(): Boolean {
        return visible
    }

    /**
     * The view is hidden only if it was visible. visible itself stays true, so onResume can show
     * it again.
     */
    override fun onPause() {
        // set custom pause active
        customPause = true
        currentBanner.setRefreshEnabled(false)

        if (visible) applyVisibility(View.GONE)
    }

    override fun onResume() {
        // reset custom pause
        customPause = false

        // isVisible() returns visible, so this check and the inner one are the same.
        if (isVisible()) {
            // refresh banner if needed
            if (visible) applyVisibility(View.VISIBLE)
        }
    }

    override fun resumeLoad() {
        loadCurrentBannerAfterPause()
    }

    private fun ensureLayoutThenSwap() {
        if (canPlaceBanner()) {
            ensureSingleChild()
            swapIfReady()
        }
    }

    override fun isCustomPaused(): Boolean {
        return customPause
    }

    /**
     * applyParams always runs. Views are only replaced when the adapter has no parent, so an
     * already attached banner is left in place.
     */
    private fun swapInBanner(adapter: BannerAdController?) {
        currentBanner.applyParams()

        if (adapter?.getParent() == null) {
            layout.removeAllViews()
            if (adapter != null) {
                layout.addView(adapter.getAdView())
            }
        }
    }

    override fun setPlacement(placement: String?) {
        currentBanner.setPlacement(placement)
    }

    override fun isDifferentAdUnit(adUnitId: String?): Boolean {
        return currentBanner.isDifferentAdUnit(adUnitId)
    }

    override fun onVisibilityChanged(visibility: Int) {
        visible = visibility == View.VISIBLE
        applyVisibility(visibility)
    }

    override fun fetchBannerPlacement(): BannerPlacement? {
        return bannerPlacement
    }

    override fun currentActivity(): Activity? {
        return activity
    }

    private fun logBannerState() {
        FAdsLogger.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause isActiveLoad $active")
        FAdsLogger.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause banner isActive " + currentBanner.isVisible())
        FAdsLogger.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause getIsBannerLoading " + currentBanner.isLoading())
        FAdsLogger.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted " + restartTimerStarted)
        FAdsLogger.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause getIsBannerShowing " + currentBanner.isDestroyed())
        FAdsLogger.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause banner isLoaded " + currentBanner.isAdapterReady())
    }

    /**
     * Loads now when a new banner is flagged or nothing is loaded. Otherwise it waits the
     * network's precache delay, then re-checks active and canLoadBanner, since either may change
     * meanwhile.
     */
    private fun loadCurrentBannerAfterPause() {
        if (active && canLoadBanner(currentBanner)) {
            FAdsLogger.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (canLoadNextBanner() || shouldLoadWithPause()) {
                FAdsLogger.logIfDebug("[Precache single banner] try to load banner with auction")
                loadBannerWithAuction()
            } else {
                FAdsLogger.logIfDebug("[Precache single banner] try to load banner with auction with pause")
                taskExecutor.schedule(
                    {
                        if (active && canLoadBanner(currentBanner)) {
                            loadBannerWithAuction()
                        } else {
                            logBannerState()

                            FAdsLogger.logIfDebug(
                                "[Precache single banner] loadCurrentBannerAfterPause "
                                        + "state error after timer: " + Unit
                            )
                        }
                    },
                    precacheTimeUseCase.getDelay(currentBanner.getNetworkName())
                )
            }
        } else {
            FAdsLogger.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause state error: ")
            logBannerState()
        }
    }

    private fun swapIfReady() {
        if (canPlaceBanner()) {
            if (currentBanner.isVisible()) {
                swapBanners()
            }
        }
    }

    /**
     * A swap needs a live, ready adapter. The ready flag is cleared first so the same ad is not
     * swapped in twice.
     */
    private fun swapBanners() {
        FAdsLogger.logIfDebug("[Precache single banner] swapBanners")
        if (!currentBanner.isDestroyed() && currentBanner.isAdapterReady()) {
            currentBanner.run {
                setAdapterReadyFlag(false)
                setFirstLoad(false)
            }

            FAdsLogger.logIfDebug("[Precache single banner] banner swap")

            swapInBanner(currentBanner)

            if (currentBanner.getVisibility() != View.VISIBLE) {
                currentBanner.setVisibility(View.VISIBLE)
            }
            currentBanner.setVisibleFlag(true)

            // schedule loading next banner
            taskExecutor.schedule(
                {
                    currentBanner.setVisibleFlag(false)
                    currentBanner.setFirstLoad(true)

                    if (active && canLoadBanner(currentBanner)) {
                        loadBannerWithAuction()
                    }
                },
                precacheTimeUseCase.getDelay(currentBanner.getNetworkName())
            )

            // Runs right after scheduling, so it always comes before the delayed task.
            currentBanner.markLoaded()
        }
    }

    /**
     * Any child count other than one, either none or leftovers, resets the layout to just this
     * banner. The banner is added hidden and shown only if visible.
     */
    private fun ensureSingleChild() {
        if (layout.getChildCount() != 1) {
            FAdsLogger.logIfDebug(
                "[Precache single banner] layout's children count: " +
                        layout.getChildCount() + " \nResetting layout..."
            )
            layout.removeAllViews()
            attachIfNotShowing(currentBanner)

            if (visible) {
                currentBanner.setVisibility(View.VISIBLE)
            }
        }
    }

    private fun addBannerView() {
        val view = currentBanner.getAdView()
        if (view != null) {
            layout.addView(view)
        } else {
            FAdsLogger.logIfDebug("[Precache single banner] error addAllView, reason: view null")
        }
    }

    private fun canPlaceBanner(): Boolean {
        return isBannerLoading() && ConnectivityChecker.isConnected()
    }

    private fun loadBannerWithAuction() {
        FAdsLogger.logIfDebug("[Precache single banner] loadBannerWithAuction")

        if (currentBanner.getAdParams() != null) {
            currentBanner.load()
        } else {
            FAdsLogger.logIfDebug("[Precache single banner] error: banner is not exist")
        }
    }

    override fun setCustomPause(paused: Boolean) {
        customPause = paused
        FAdsLogger.logIfDebug("[Precache single banner] setCustomPause: $paused")
    }

    override fun setTag(uuid: String?) {
        currentBanner.setTag(uuid)
    }

    /**
     * Sets whether banner loading is active.
     *
     * @param active if `true`, banners may be loaded.
     *
     */
    override fun setActive(active: Boolean) {
        this.active = active
    }

    /**
     * changed compares against the banner's visibility before it is updated, and only decides
     * whether to log.
     */
    override fun applyVisibility(visibility: Int) {
        val changed = visibility != currentBanner.getVisibility()
        layout.setVisibility(visibility)

        currentBanner.setVisibility(visibility)

        // Any value other than VISIBLE, GONE or INVISIBLE, turns auto refresh off.
        if (visibility != View.VISIBLE) {
            setAutoRefresh(false)
            if (changed) {
                FAdsLogger.logIfDebug("[Precache single banner] hide with uuid = " + currentBanner.requestId)
            }
        } else {
            setAutoRefresh(true)
            if (changed) {
                FAdsLogger.logIfDebug("[Precache single banner] show with uuid = " + currentBanner.requestId)
            }
        }
    }

    /**
     * Cancels pending tasks and releases the banner.
     */
    override fun destroy() {
        // Pending timers are cancelled first, so no queued load or swap runs after this point.
        taskExecutor.cancelAll()
        setActive(false)
        currentBanner.setRefreshEnabled(false)
        currentBanner.destroy()
        layout.removeAllViews()
        activity = null
    }

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun setListener(listener: FAdsAdmobMediationListener?) {
        currentBanner.setListener(listener)
    }

    override fun setFAdsParams(newFAdsParams: FAdsParams) {
        currentBanner.setParams(newFAdsParams)
        FAdsLogger.logIfDebug("[Precache single banner] first setFadsParamsUpdated ok")
    }

    override fun setCallbackAndGetPackage(callback: AdCallback<String>?): String {
        return currentBanner.setListenerOnAdDisplayNetwork(callback)
    }

    override fun sendDataEvent(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String
    ) {
        currentBanner.sendDataEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    private fun setAutoRefresh(isRefresh: Boolean) {
        // update auto refresh state
        if (isRefresh != autoRefresh) {
            FAdsLogger.logIfDebug("[Precache single banner] auto refresh = $isRefresh")
            autoRefresh = isRefresh
        }

        // setup banners if attached and ready
        if (!active && !customPause) return

        if (autoRefresh) {
            FAdsLogger.logIfDebug("[Precache single banner] set auto refresh enabled. isRefresh: $isRefresh")
            // current banner
            currentBanner.setRefreshEnabled(true)
            handlePotentialStop()
        }
    }

    private fun attachIfNotShowing(adapter: BannerAdController?) {
        if (adapter != null) {
            if (adapter.getParent() == null) {
                layout.addView(adapter.getAdView())
                adapter.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Every condition must hold. A pending retry timer blocks loading just as an active load does.
     */
    private fun canLoadBanner(
        adapter: BannerAdController?
    ): Boolean {
        return adapter != null &&
                ConnectivityChecker.isConnected() && !customPause &&
                adapter.isVisible() && !adapter.isLoading() &&
                !restartTimerStarted && !adapter.isDestroyed()
    }

    /**
     * INVISIBLE keeps the layout's size but shows nothing until applyVisibility runs. The cast
     * throws if the params are null or not FrameLayout.LayoutParams, and that failure is only
     * logged.
     */
    private fun placeBannerInLayout(layout: FrameLayout) {
        layout.setVisibility(View.INVISIBLE)

        try {
            if (layout.getLayoutParams() != null) {
                addBannerView()
            } else {
                FAdsLogger.logIfDebug("[Precache single banner] placeBanner error, getLayoutParams is empty")
            }

            val lpHeight = currentBanner.getLayoutParams()?.height
            val lpWidth = currentBanner.getLayoutParams()?.width
            val bottomMargin =
                (currentBanner.getLayoutParams() as FrameLayout.LayoutParams).bottomMargin
            FAdsLogger.logIfDebug(
                "[Precache single banner] placeBanner ok: " +
                        lpHeight + " / " + lpWidth + ", bottomMargin: " + bottomMargin
            )
        } catch (exception: Exception) {
            FAdsLogger.logIfDebug("[Precache single banner] try to placeBanner error " + exception.localizedMessage)
        }
    }
}
