/*
 * Runs one banner slot. It wraps a single BannerAdController whose load callbacks flow back into
 * this controller, puts its view into a FAdsCustomBannerViewGroup, and cycles through load, swap
 * into the layout, a show delay and reload. Loading is gated by flags held here (active,
 * customPause, restartTimerStarted, autoRefresh, visible), by the banner's own loading, showing
 * and ready states, and by connectivity. Delayed work (the retry after a failure and the reload
 * after the show delay) runs on ActivityTimer, which destroy clears. load() and visibility changes
 * start loading only after setEnabled(true).
 */
package com.lanbezo.admobmediation.banner

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.lanbezo.admobmediation.AdCallback
import com.lanbezo.admobmediation.FAdsConnectivity
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsCustomBannerViewGroup
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.ActivityTimer
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider
import com.lanbezo.admobmediation.reporting.ReportingSink
import usecase.BackgroundTimeTrackingUseCase
import usecase.PrepareParamsForEventUseCase

class SingleBannerController(
    activity: Activity,
    private val layout: FAdsCustomBannerViewGroup,
    private val fAdsParams: FAdsParams,
    fAdsEventReporter: ReportingSink?,
    private val taskExecutor: ActivityTimer,
    fAdsPrepareParamsForEventUseCase: PrepareParamsForEventUseCase,
    featureFlagProvider: FeatureFlagProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    bannerStrategy: BannerStrategy
) : BannerController {
    /**
     * The controller's only banner. Every load, swap and visibility change goes through it.
     */
    private val currentBanner: BannerAdController
    /**
     * True only while the last setBannerVisibility call got VISIBLE. It is one of the conditions
     * in isRefreshAllowed.
     */
    private var autoRefresh = false
    /**
     * Set by onPause and setPauseMode. While true, it blocks both loading and placing.
     */
    private var customPause = false
    /**
     * Read once at construction. setFAdsParams does not update it.
     */
    private var manualDelays: FAdsBannerConfig? = null
    private var activity: Activity?
    private var active = false
    /**
     * Tracks what the caller asked for through setContainerVisibility. onPause hides the banner
     * but leaves this true, which lets onResume restore it.
     */
    private var visible = false
    private var bannerStrategy: BannerStrategy
    /**
     * Guards the single pending failure retry. While it is true, canLoadBanner returns false, so
     * no other load starts until the retry fires.
     */
    private var restartTimerStarted = false

    init {
        this.activity = activity

        // init banners
        currentBanner = object : BannerAdController(
            activity, fAdsParams, fAdsEventReporter, fAdsPrepareParamsForEventUseCase,
            featureFlagProvider, fAdsBackgroundTimeTrackingUseCase
        ) {
            // Clears isFirstLoad, then swaps the ad in only if refresh is allowed and the device
            // is connected. Otherwise nothing is placed at this point.
            override fun onAdLoad() {
                isFirstLoad = false
                this@SingleBannerController.ensureLayoutThenSwap()
            }

            // Each failure leads to at most one delayed retry, because of the restartTimerStarted
            // guard.
            override fun onAdFailedToLoad() {
                this@SingleBannerController.scheduleDelayedPrecache()
            }

        }
        currentBanner.setDisabled(false)
        currentBanner.setWaterfallStates("manual_refresh")

        // init precache time use case
        this.bannerStrategy = bannerStrategy

        // place banner to layout
        placeBannerInLayout(layout)

        manualDelays = fAdsParams.getBannerConfig()
    }

    /**
     * The flag is cleared inside the task before canLoadBanner is rechecked. Otherwise the flag
     * itself would make that check fail.
     */
    private fun scheduleDelayedPrecache() {
        if (canLoadBanner(currentBanner)) {
            if (!restartTimerStarted) {
                FAdsUtils.logIfDebug("[Precache single banner] delay is: " + currentBanner.getTimeoutValue())
                restartTimerStarted = true
                taskExecutor.runDelayed(
                    {
                        restartTimerStarted = false
                        if (canLoadBanner(currentBanner)) {
                            loadBannerWithAuction()
                        } else {
                            FAdsUtils.logIfDebug(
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
     * Runs when auto refresh turns on. If nothing is loading or retrying and the device is online,
     * it forces the visible flag and starts a load so the slot does not stay idle.
     */
    private fun handlePotentialStop() {
        if (!currentBanner.isLoading() &&
            FAdsConnectivity.isConnected()
            && !restartTimerStarted
        ) {
            currentBanner.setVisibleFlag(true)
            loadCurrentBannerAfterPause()
            FAdsUtils.logIfDebug("[Precache single banner] special case when WF banner is potential stopped")
        }
    }

    /**
     * Becomes true after the show-delay task has reset showing and set isFirstLoad again.
     */
    private fun canLoadNextBanner(): Boolean {
        return currentBanner.isFirstLoad && !currentBanner.isShowing()
    }

    /**
     * Idle means active, not loading and holding no ready ad.
     */
    private fun isCurrentBannerIdle(): Boolean {
        return active && !currentBanner.isLoading() && !currentBanner.isAdapterReady()
    }

    private fun isRefreshAllowed(): Boolean {
        return (autoRefresh && currentBanner.getVisibility() == View.VISIBLE
                && !customPause && active)
    }

    override fun isBannerAdaptive(): Boolean {
        return currentBanner.isAdaptive()
    }

    override fun isNeedOnScreen(): Boolean {
        return visible
    }

    /**
     * visible is left unchanged so onResume can show the banner again. Hiding it also turns
     * autoRefresh off.
     */
    override fun onPause() {
        // set custom pause active
        customPause = true
        currentBanner.setVisibleFlag(false)

        if (visible) setBannerVisibility(View.GONE)
    }

    /**
     * When the slot should be on screen, setBannerVisibility(VISIBLE) turns auto refresh back on,
     * which may restart loading through handlePotentialStop.
     */
    override fun onResume() {
        // reset custom pause
        customPause = false

        if (isNeedOnScreen()) {
            // refresh banner if needed
            if (visible) setBannerVisibility(View.VISIBLE)
        }
    }

    override fun load() {
        loadCurrentBannerAfterPause()
    }

    /**
     * The layout is first normalized to exactly one child, then the ready ad is shown.
     */
    private fun ensureLayoutThenSwap() {
        if (canPlaceBanner()) {
            ensureSingleChild()
            swapIfReady()
        }
    }

    override fun isPaused(): Boolean {
        return customPause
    }

    /**
     * applyParams always runs. The layout is only rebuilt when the ad view has no parent, so a
     * view that is already attached stays where it is.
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

    override fun isAdUnitChanged(adUnitId: String?): Boolean {
        return currentBanner.isDifferentAdUnit(adUnitId)
    }

    override fun setContainerVisibility(visibility: Int) {
        visible = visibility == View.VISIBLE
        setBannerVisibility(visibility)
    }

    override fun getManualDelays(): FAdsBannerConfig? {
        return manualDelays
    }

    override fun getActivity(): Activity? {
        return activity
    }

    private fun logBannerState() {
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause isActiveLoad $active")
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause banner isActive " + currentBanner.isVisible())
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause getIsBannerLoading " + currentBanner.isLoading())
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause isTimerRestartBannerStarted " + restartTimerStarted)
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause getIsBannerShowing " + currentBanner.isShowing())
        FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause banner isLoaded " + currentBanner.isAdapterReady())
    }

    /**
     * There are two routes. It loads at once when the banner is ready for a next ad or idle.
     * Otherwise it waits the network's show delay and rechecks active and canLoadBanner before
     * loading.
     */
    private fun loadCurrentBannerAfterPause() {
        if (active && canLoadBanner(currentBanner)) {
            FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (canLoadNextBanner() || isCurrentBannerIdle()) {
                FAdsUtils.logIfDebug("[Precache single banner] try to load banner with auction")
                loadBannerWithAuction()
            } else {
                FAdsUtils.logIfDebug("[Precache single banner] try to load banner with auction with pause")
                taskExecutor.runDelayed(
                    {
                        if (active && canLoadBanner(currentBanner)) {
                            loadBannerWithAuction()
                        } else {
                            logBannerState()

                            FAdsUtils.logIfDebug(
                                "[Precache single banner] loadCurrentBannerAfterPause "
                                        + "state error after timer: " + Unit
                            )
                        }
                    },
                    bannerStrategy.getShowDelay(currentBanner.getNetworkName())
                )
            }
        } else {
            FAdsUtils.logIfDebug("[Precache single banner] loadCurrentBannerAfterPause state error: ")
            logBannerState()
        }
    }

    /**
     * The banner's visible flag must be set in addition to the refresh and connectivity checks.
     */
    private fun swapIfReady() {
        if (canPlaceBanner()) {
            if (currentBanner.isVisible()) {
                swapBanners()
            }
        }
    }

    /**
     * Clearing the adapter-ready flag stops the same ad from being swapped twice. While showing is
     * true, canLoadBanner fails, so no reload starts until the show-delay task clears it and then
     * loads again.
     */
    private fun swapBanners() {
        FAdsUtils.logIfDebug("[Precache single banner] swapBanners")
        if (!currentBanner.isShowing() && currentBanner.isAdapterReady()) {
            currentBanner.run {
                setAdapterReadyFlag(false)
                isFirstLoad = false
            }

            FAdsUtils.logIfDebug("[Precache single banner] banner swap")

            swapInBanner(currentBanner)

            if (currentBanner.getVisibility() != View.VISIBLE) {
                currentBanner.setVisibility(View.VISIBLE)
            }
            currentBanner.setShowing(true)

            // schedule loading next banner
            taskExecutor.runDelayed(
                {
                    currentBanner.setShowing(false)
                    currentBanner.isFirstLoad = true

                    if (active && canLoadBanner(currentBanner)) {
                        loadBannerWithAuction()
                    }
                },
                bannerStrategy.getShowDelay(currentBanner.getNetworkName())
            )

            currentBanner.markLoaded()
        }
    }

    /**
     * Any child count other than one (0, or 2 and more) clears the layout and re-attaches the
     * banner. The banner comes back GONE and is made VISIBLE only when the caller wants it on
     * screen.
     */
    private fun ensureSingleChild() {
        if (layout.getChildCount() != 1) {
            FAdsUtils.logIfDebug(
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
            FAdsUtils.logIfDebug("[Precache single banner] error addAllView, reason: view null")
        }
    }

    /**
     * Requires auto refresh, a VISIBLE banner, no pause, active and connectivity.
     */
    private fun canPlaceBanner(): Boolean {
        return isRefreshAllowed() && FAdsConnectivity.isConnected()
    }

    /**
     * Without ad params, no load is attempted and only a log is written.
     */
    private fun loadBannerWithAuction() {
        FAdsUtils.logIfDebug("[Precache single banner] loadBannerWithAuction")

        if (currentBanner.getAdParams() != null) {
            currentBanner.load()
        } else {
            FAdsUtils.logIfDebug("[Precache single banner] error: banner is not exist")
        }
    }

    /**
     * Unlike onPause, this changes neither the visibility nor the banner's visible flag.
     */
    override fun setPauseMode(paused: Boolean) {
        customPause = paused
        FAdsUtils.logIfDebug("[Precache single banner] setCustomPause: $paused")
    }

    override fun setExtraData(uuid: String?) {
        currentBanner.setTag(uuid)
    }

    /**
     * Sets whether banner loading is active.
     *
     * @param active if `true`, banners may be loaded.
     *
     */
    override fun setEnabled(active: Boolean) {
        this.active = active
    }

    /**
     * changed is computed before the banner's visibility is set, so the show and hide logs appear
     * only on real transitions. VISIBLE turns auto refresh on, which may start a load; any other
     * value turns it off.
     */
    override fun setBannerVisibility(visibility: Int) {
        val changed = visibility != currentBanner.getVisibility()
        layout.setVisibility(visibility)

        currentBanner.setVisibility(visibility)

        if (visibility != View.VISIBLE) {
            setAutoRefresh(false)
            if (changed) {
                FAdsUtils.logIfDebug("[Precache single banner] hide with uuid = " + currentBanner.isRequestId)
            }
        } else {
            setAutoRefresh(true)
            if (changed) {
                FAdsUtils.logIfDebug("[Precache single banner] show with uuid = " + currentBanner.isRequestId)
            }
        }
    }

    /**
     * Cancels pending tasks and releases the banner.
     */
    override fun destroy() {
        // The timer is cleared first so no pending task can call loadBannerWithAuction on the
        // destroyed banner. setEnabled(false) then blocks the paths that check active.
        taskExecutor.clear()
        setEnabled(false)
        currentBanner.setVisibleFlag(false)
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

    /**
     * Only the banner's params are replaced. manualDelays keeps its construction-time value.
     */
    fun setFAdsParams(newFAdsParams: FAdsParams) {
        currentBanner.setParams(newFAdsParams)
        FAdsUtils.logIfDebug("[Precache single banner] first setFadsParamsUpdated ok")
    }

    override fun setOnBlockedNetworkListener(callback: AdCallback<String>?): String {
        return currentBanner.setCallbackAndGetPackage(callback)
    }

    override fun reportEvent(
        adValueEvent: String,
        keyOfBlockedZone: String,
        blockedZone: String
    ) {
        currentBanner.sendDataEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    /**
     * autoRefresh is stored even while inactive or paused. The visible flag and the load attempt
     * happen only when active and not paused.
     */
    private fun setAutoRefresh(isRefresh: Boolean) {
        // update auto refresh state
        if (isRefresh != autoRefresh) {
            FAdsUtils.logIfDebug("[Precache single banner] auto refresh = $isRefresh")
            autoRefresh = isRefresh
        }

        // setup banners if attached and ready
        if (!active || customPause) return

        if (autoRefresh) {
            FAdsUtils.logIfDebug("[Precache single banner] set auto refresh enabled. isRefresh: $isRefresh")
            // current banner
            currentBanner.setVisibleFlag(true)
            handlePotentialStop()
        }
    }

    /**
     * A view without a parent is added hidden (GONE). Callers decide whether to show it.
     */
    private fun attachIfNotShowing(adapter: BannerAdController?) {
        if (adapter != null) {
            if (adapter.getParent() == null) {
                layout.addView(adapter.getAdView())
                adapter.setVisibility(View.GONE)
            }
        }
    }

    /**
     * All conditions must hold. active is not part of this check; loadCurrentBannerAfterPause and
     * the show-delay task test it separately.
     */
    private fun canLoadBanner(
        adapter: BannerAdController?
    ): Boolean {
        return adapter != null &&
                FAdsConnectivity.isConnected() && !customPause &&
                adapter.isVisible() && !adapter.isLoading() &&
                !restartTimerStarted && !adapter.isShowing()
    }

    /**
     * The layout is made INVISIBLE before the view is added. The view is added only when the
     * layout has layout params. If the banner's params are null or not FrameLayout.LayoutParams,
     * the cast throws, and the catch only logs it.
     */
    private fun placeBannerInLayout(layout: FrameLayout) {
        layout.setVisibility(View.INVISIBLE)

        try {
            if (layout.getLayoutParams() != null) {
                addBannerView()
            } else {
                FAdsUtils.logIfDebug("[Precache single banner] placeBanner error, getLayoutParams is empty")
            }

            val lpHeight = currentBanner.getLayoutParams()?.height
            val lpWidth = currentBanner.getLayoutParams()?.width
            val bottomMargin =
                (currentBanner.getLayoutParams() as FrameLayout.LayoutParams).bottomMargin
            FAdsUtils.logIfDebug(
                "[Precache single banner] placeBanner ok: " +
                        lpHeight + " / " + lpWidth + ", bottomMargin: " + bottomMargin
            )
        } catch (exception: Exception) {
            FAdsUtils.logIfDebug("[Precache single banner] try to placeBanner error " + exception.localizedMessage)
        }
    }
}
