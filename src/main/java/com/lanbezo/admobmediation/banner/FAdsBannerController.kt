/*
 * Runs one banner slot with two ad controllers, FirstBanner and SecondBanner, placed in a single
 * layout and alternated: one is shown while the other loads, and once the hidden one has an ad
 * ready the two are swapped. Load and failure callbacks from the two nested classes come back
 * through onLoadBanner and scheduleBannerDelay. These check the shared flags (isActive, isPaused,
 * autoRefresh, bannerDelayed, shown) and currentBanner, then either swap or schedule a retry. All
 * delayed work goes through the ActivityTimer, with load and show delays taken from the
 * BannerStrategy for the relevant network name. Nothing loads until setEnabled(true), because
 * isActive starts false.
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

/**
 * Keeps the two banner controllers and the currentBanner pointer. Both nested subclasses hold a
 * reference back to this controller so their callbacks can drive it.
 */
class FAdsBannerController : BannerController {

    /**
     * True while a failure retry is scheduled. isAllowLoadBanner treats it as a block, so no
     * banner loads until the retry timer clears it or setFadsParams switches to single mode.
     */
    private var bannerDelayed = false
    /**
     * Written only by setEnabled, which destroy also calls. It gates every load and swap path.
     */
    private var isActive = false
    /**
     * The visibility requested through setContainerVisibility. onPause, onResume and
     * checkLayoutChildren read it to restore the banner.
     */
    private var shown = false
    /**
     * Changed only through setAutoRefresh, which setBannerVisibility calls only in two-banner
     * mode. In single mode it stays false, so isRefreshAllowed and canSwapBanners are false there.
     */
    private var autoRefresh = false
    private var isPaused = false

    private var activity: Activity? = null

    private val layout: FAdsCustomBannerViewGroup
    private var adParams: FAdsParams

    /**
     * Starts true. checkPendingSwap clears it when the other banner's load triggers a swap, and
     * setFadsParams sets it again on entering two-banner mode.
     */
    private var needsReload = true

    private var isSingleBanner = true
    private var firstBanner: BannerAdController? = null
    private var secondBanner: BannerAdController? = null
    /**
     * Always refers to one of the two banners. After destroy nulls the two fields it still holds
     * the old object, so comparisons against firstBanner or secondBanner fail from then on.
     */
    private var currentBanner: BannerAdController

    private var adConfig: FAdsBannerConfig? = null

    private val taskExecutor: ActivityTimer
    private val precacheTimeUseCase: BannerStrategy

    constructor(
        activity: Activity,
        layoutGroup: FAdsCustomBannerViewGroup,
        adParams: FAdsParams,
        gaTracker: ReportingSink?,
        taskExecutor: ActivityTimer,
        prepareParamsForEventUseCase: PrepareParamsForEventUseCase,
        featureFlagProvider: FeatureFlagProvider,
        backgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        precacheTimeUseCase: BannerStrategy
    ) {
        layout = layoutGroup
        this.adParams = adParams
        this.precacheTimeUseCase = precacheTimeUseCase
        this.taskExecutor = taskExecutor
        this.activity = activity
        firstBanner = FirstBanner(
            activity,
            gaTracker,
            prepareParamsForEventUseCase,
            featureFlagProvider,
            backgroundTimeTrackingUseCase,
            this,
            adParams
        )
        secondBanner = SecondBanner(
            activity,
            gaTracker,
            prepareParamsForEventUseCase,
            featureFlagProvider,
            backgroundTimeTrackingUseCase,
            this,
            adParams
        )
        // The mode is read once here and can change later only through setFadsParams.
        isSingleBanner = adParams.isSingleBannerView()
        firstBanner?.setDisabled(isSingleBanner)
        firstBanner?.setWaterfallStates("autorefresh")
        secondBanner?.setDisabled(isSingleBanner)
        secondBanner?.setWaterfallStates("autorefresh")
        // firstBanner was assigned just above, so the non-null assertion holds.
        currentBanner = firstBanner!!
        // Adds the current banner's view and leaves the layout INVISIBLE until a visibility call.
        placeBanner(layoutGroup)
        adConfig = adParams.getBannerConfig()
    }

    /**
     * Writes debug logs only and returns nothing.
     */
    private fun logBannerState(banner: BannerAdController) {
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause isActiveLoad " + isActive)
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause banner isActive " + banner.isVisible)
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause getIsBannerLoading " + banner.isLoading)
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause isTimerRestartBannerStarted " + bannerDelayed)
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause getIsBannerShowing " + banner.isShowing)
        FAdsUtils.logIfDebug("loadCurrentBannerAfterPause banner isLoaded " + banner.isAdapterReady)
    }

    /**
     * Used by loadCurrentBanner to decide between an immediate load and a delayed one.
     */
    private val isActiveAndIdle: Boolean
        get() = isActive && !currentBanner.isLoading

    /**
     * Example: right after construction, current is first and needsReload is true. When first
     * loads, banner == currentBanner, so the inner test passes if first's visible flag is set.
     * swapBanners then finds second not ready and starts first's show period while loading second.
     * When second later loads, it is not the current banner and needsReload is still true, so the
     * else branch clears needsReload and swaps.
     */
    private fun checkPendingSwap(banner: BannerAdController) {
        if (!isRefreshAllowed()) {
            return
        }
        if (!currentBanner.isFirstLoad && !needsReload || banner == currentBanner) {
            if (!currentBanner.isFirstLoad && needsReload && currentBanner.isVisible) {
                swapBanners()
            }
        } else {
            needsReload = false
            swapBanners()
        }
    }

    /**
     * The layout should hold exactly one child. Any other count rebuilds it with only the current
     * banner's view, which addBannerIfNotAdded adds hidden, so it is made visible again only if
     * shown is set.
     */
    private fun checkLayoutChildren() {
        if (layout.childCount != 1) {
            FAdsUtils.logIfDebug("banner layout's children count: " + layout.childCount + " \nResetting layout...")
            layout.removeAllViews()
            addBannerIfNotAdded(currentBanner)
            if (shown) {
                currentBanner.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Skips a null banner or one without params, so callers may pass the nullable banner fields
     * directly.
     */
    private fun loadBanner(banner: BannerAdController?) {
        if (banner == null || banner.adParams == null) {
            FAdsUtils.logIfDebug("banner error, banner is not exist")
            return
        }
        banner.load()
    }

    /**
     * All five conditions must hold: auto refresh on, current banner visible, not paused, active
     * and online.
     */
    private fun isRefreshAllowed() =
        autoRefresh && currentBanner.visibility == View.VISIBLE && !isPaused && isActive && FAdsConnectivity.isConnected()

    // Shows the other banner once it has loaded and schedules a reload of the hidden one.
    private fun swapBanners() {
        FAdsUtils.logIfDebug("swapBanners")
        // In single mode no view changes and no timers are set. Only the current banner's flags
        // are reset so that it can load again.
        if (isSingleBanner) {
            currentBanner.setAdapterReadyFlag(false)
            currentBanner.isFirstLoad = false
            currentBanner.isShowing = false
            return
        }
        // Swaps first for second only after first's show period has ended (isShowing false) and
        // second holds a ready ad.
        if (!currentBanner.isShowing && currentBanner == firstBanner) {
            if (secondBanner?.isAdapterReady == true) {
                // The outgoing banner drops its ready flag and is scheduled to reload. The timer
                // rechecks isActive and isAllowLoadBanner when it fires.
                firstBanner?.setAdapterReadyFlag(false)
                firstBanner?.isFirstLoad = false
                secondBanner?.isFirstLoad = false
                // The delay argument is evaluated before currentBanner is reassigned below, so it
                // uses the outgoing banner's network name.
                taskExecutor.runDelayed(
                    {
                        if (!isActive || !isAllowLoadBanner(firstBanner)) return@runDelayed
                        loadBanner(firstBanner)
                    }, precacheTimeUseCase.getLoadDelay(currentBanner.networkName)
                )
                FAdsUtils.logIfDebug("banner swap uuid = " + firstBanner?.isRequestId + " to banner uuid = " + secondBanner?.isRequestId)
                if (secondBanner != null) {
                    currentBanner = secondBanner!!
                }
                showBannerView(secondBanner)
                secondBanner?.visibility = View.VISIBLE
                currentBanner.isShowing = true
                // The show delay is evaluated after the reassignment, so it uses the incoming
                // banner's network. The lambda reads currentBanner when it fires, ends that
                // banner's show period and tries the next swap, which makes the rotation repeat.
                taskExecutor.runDelayed(
                    {
                        currentBanner.isShowing = false
                        currentBanner.isFirstLoad = true
                        if (!canSwapBanners()) {
                            return@runDelayed
                        }
                        swapBanners()
                    }, precacheTimeUseCase.getShowDelay(currentBanner.networkName)
                )
                // Marks the newly shown banner through the same markLoaded call that prepareBanner
                // uses.
                currentBanner.markLoaded()
                return
            }
        }
        // Mirror of the branch above, swapping second for first.
        if (!currentBanner.isShowing && currentBanner == secondBanner) {
            if (firstBanner?.isAdapterReady == true) {
                secondBanner?.setAdapterReadyFlag(false)
                secondBanner?.isFirstLoad = false
                firstBanner?.isFirstLoad = false
                taskExecutor.runDelayed(
                    {
                        if (!isActive || !isAllowLoadBanner(secondBanner)) return@runDelayed
                        loadBanner(secondBanner)
                    }, precacheTimeUseCase.getLoadDelay(currentBanner.networkName)
                )
                FAdsUtils.logIfDebug("banner swap uuid = " + secondBanner?.isRequestId + " to banner uuid = " + firstBanner?.isRequestId)
                if (firstBanner != null) {
                    currentBanner = firstBanner!!
                }
                showBannerView(firstBanner)
                firstBanner?.visibility = View.VISIBLE
                currentBanner.isShowing = true
                taskExecutor.runDelayed(
                    {
                        currentBanner.isShowing = false
                        currentBanner.isFirstLoad = true
                        if (!canSwapBanners()) {
                            return@runDelayed
                        }
                        swapBanners()
                    }, precacheTimeUseCase.getShowDelay(currentBanner.networkName)
                )
                currentBanner.markLoaded()
                return
            }
        }
        // Neither banner could be swapped in. If the current banner has a ready ad that has not
        // been marked loaded, its show period starts and the other banner is asked to load.
        if (!currentBanner.isShowing && !currentBanner.isLoaded && currentBanner.isAdapterReady) {
            prepareBanner(currentBanner)
            // Picks whichever banner is not current.
            loadCurrentBanner(if (currentBanner == firstBanner) secondBanner else firstBanner)
        }
    }

    /**
     * Called only from placeBanner during construction. A null view is only logged, leaving the
     * layout empty.
     */
    private fun addView() {
        val addView = currentBanner.getAdView()
        if (addView != null) {
            layout.addView(addView)
        } else {
            FAdsUtils.logIfDebug("banner error addAllView, reason: view null")
        }
    }

    override fun isPaused(): Boolean = isPaused

    override fun isNeedOnScreen(): Boolean = shown

    override fun onPause() {
        isPaused = true
        // Clearing the visible flags makes isAllowLoadBanner false for both banners. onResume does
        // not set them back itself; setAutoRefresh and reloadIfPotentialStopped do.
        firstBanner?.setVisibleFlag(false)
        firstBanner?.pause()
        secondBanner?.setVisibleFlag(false)
        secondBanner?.pause()
        // Hiding goes through setVisibility, which also stops auto refresh in two-banner mode.
        // shown is left unchanged so onResume knows to show the banner again.
        if (shown) {
            setBannerVisibility(View.GONE)
        }
    }

    /**
     * In two-banner mode, setBannerVisibility(VISIBLE) re-enables auto refresh, which may swap or
     * load right away.
     */
    override fun onResume() {
        isPaused = false
        firstBanner?.resume()
        secondBanner?.resume()
        if (shown) {
            setBannerVisibility(View.VISIBLE)
        }
    }

    /**
     * A null banner is never allowed. Otherwise the banner must be online, unpaused, flagged
     * visible, not loading, not in its show period and not holding a ready ad, with no retry
     * pending.
     */
    private fun isAllowLoadBanner(banner: BannerAdController?): Boolean {
        return if (banner != null) !(!FAdsConnectivity.isConnected()
                || isPaused
                || !banner.isVisible
                || banner.isLoading
                || bannerDelayed
                || banner.isShowing
                || banner.isAdapterReady) else false
    }

    /**
     * Goes through loadCurrentBanner, so the same guards apply as for internal loads.
     */
    override fun load() {
        loadCurrentBanner(currentBanner)
    }

    /**
     * When called from swapBanners, currentBanner is already the incoming banner, so applyParams
     * runs on it. If the incoming view already has a parent, nothing is removed and both views may
     * stay in the layout; checkLayoutChildren rebuilds it on the next load if the count is not
     * one.
     */
    private fun showBannerView(banner: BannerAdController?) {
        currentBanner.applyParams()
        if (banner?.getParent() == null) {
            layout.removeAllViews()
            banner?.let { layout.addView(it.getAdView()) }
        }
    }

    /**
     * Applied to both banners so whichever becomes current already has the tag.
     */
    override fun setPlacement(tag: String?) {
        firstBanner?.setPlacement(tag)
        secondBanner?.setPlacement(tag)
    }

    override fun reportEvent(adValueEvent: String, keyOfBlockedZone: String, blockedZone: String) {
        if (currentBanner == null) {
            return
        }
        // Only the current banner sends the event.
        currentBanner.sendDataEvent(adValueEvent, keyOfBlockedZone, blockedZone)
    }

    override fun setContainerVisibility(visibility: Int) {
        // shown records the requested state. setVisibility alone changes the views but not
        // this flag, which pause, resume and layout rebuilding rely on.
        shown = visibility == View.VISIBLE
        setBannerVisibility(visibility)
    }

    override fun getActivity(): Activity? {
        return activity
    }

    /**
     * This is the state the show timers in swapBanners and prepareBanner leave behind when a show
     * period ends.
     */
    private fun isCurrentBannerNew(): Boolean {
        return currentBanner.isFirstLoad && !currentBanner.isShowing
    }

    /**
     * Same conditions as isRefreshAllowed, but without the connectivity check.
     */
    private fun canSwapBanners(): Boolean {
        // Used inside the show timers. Being online is not required here because a swap only shows
        // an ad that is already ready.
        return autoRefresh && currentBanner.visibility == View.VISIBLE && !isPaused && isActive
    }

    /**
     * Starts a show period only for a banner with a ready ad that is not marked loaded, not
     * showing and not in its first-load state.
     */
    private fun tryPrepareBanner(banner: BannerAdController) {
        if (!banner.isFirstLoad && banner.isAdapterReady && !banner.isShowing && !banner.isLoaded) {
            prepareBanner(banner)
        }
    }

    /**
     * Returns the config read in the constructor. setFadsParams does not refresh it.
     */
    override fun getManualDelays(): FAdsBannerConfig? {
        return adConfig
    }

    /**
     * Only the current banner's ad unit is compared.
     */
    override fun isAdUnitChanged(keyword: String?): Boolean {
        return currentBanner.isDifferentAdUnit(keyword)
    }

    /**
     * Adds the view hidden. Callers decide when to make it visible.
     */
    private fun addBannerIfNotAdded(banner: BannerAdController?) {
        if (banner == null || banner.getParent() != null) {
            return
        }
        layout.addView(banner.getAdView())
        banner.visibility = View.GONE
    }

    private fun setAutoRefresh(isRefresh: Boolean) {
        if (isRefresh != autoRefresh) {
            FAdsUtils.logIfDebug("auto refresh = $isRefresh")
            autoRefresh = isRefresh
        }
        // The new value is stored first so it still applies later. The refresh logic itself runs
        // only while active and not paused.
        if (!isActive || isPaused) {
            return
        }
        // Example: current is second, first not ready, second ready. tryPrepareBanner starts
        // second's show period, and since second is not loading and still reports ready, first is
        // flagged visible and loaded.
        if (autoRefresh) {
            FAdsUtils.logIfDebug("set auto refresh enabled. isRefresh: $isRefresh")
            if (currentBanner == secondBanner) {
                secondBanner?.setVisibleFlag(true)
                // If the other banner already holds an ad, swapping is preferred over loading.
                if (firstBanner?.isAdapterReady == true) {
                    swapBanners()
                } else {
                    tryPrepareBanner(currentBanner)
                    if (!currentBanner.isLoading && secondBanner?.isAdapterReady == true) {
                        firstBanner?.setVisibleFlag(true)
                        loadCurrentBanner(firstBanner)
                        return
                    }
                    // If second reports no children, second is reloaded; otherwise first is.
                    // reloadIfPotentialStopped applies its own guards.
                    reloadIfPotentialStopped(if (secondBanner?.childCount == 0) secondBanner else firstBanner)
                }
            } else if (currentBanner == firstBanner) {
                firstBanner?.setVisibleFlag(true)
                if (secondBanner?.isAdapterReady == true) {
                    swapBanners()
                } else {
                    tryPrepareBanner(currentBanner)
                    if (!currentBanner.isLoading && firstBanner?.isAdapterReady == true) {
                        secondBanner?.setVisibleFlag(true)
                        loadCurrentBanner(secondBanner)
                        return
                    }
                    // Same choice as above, with the roles reversed for first as current.
                    reloadIfPotentialStopped(if (firstBanner?.childCount == 0) firstBanner else secondBanner)
                }
            }
        }
    }

    // Retries a failed banner after the banner's own delay.
    private fun scheduleBannerDelay(banner: BannerAdController) {
        // There are no retries in single mode. At most one retry is pending at a time, and a retry
        // is scheduled only if the banner could load now.
        if (isSingleBanner || !isAllowLoadBanner(banner) || bannerDelayed) {
            return
        }
        FAdsUtils.logIfDebug("banner delay is: " + banner.getTimeoutValue())
        // This flag itself makes isAllowLoadBanner false, so the timer clears it before
        // rechecking. Otherwise the recheck would always fail.
        bannerDelayed = true
        taskExecutor.runDelayed(
            {
                bannerDelayed = false
                if (isAllowLoadBanner(banner)) {
                    loadBanner(banner)
                } else {
                    FAdsUtils.logIfDebug("banner error restart banner load isAllowLoadBanner: false")
                }
            }, banner.getTimeoutValue()
        )
    }

    override fun setExtraData(tag: String?) {
        firstBanner?.setTag(tag)
        secondBanner?.setTag(tag)
    }

    /**
     * Only stores the flag. A load needs a later load call or a visibility change.
     */
    override fun setEnabled(isActive: Boolean) {
        this.isActive = isActive
    }

    /**
     * isValueChanged only decides whether to log. The layout and current banner are updated on
     * every call.
     */
    override fun setBannerVisibility(visibility: Int) {
        val isValueChanged = visibility != currentBanner.visibility
        layout.visibility = visibility
        currentBanner.visibility = visibility
        if (visibility != View.VISIBLE) {
            // In two-banner mode hiding stops auto refresh. Showing, below, starts it and may swap
            // or load at once if the controller is active and not paused.
            if (!isSingleBanner) {
                this.setAutoRefresh(false)
            }
            if (isValueChanged) FAdsUtils.logIfDebug("banner hide with uuid = " + currentBanner.isRequestId)
        } else {
            if (!isSingleBanner) {
                this.setAutoRefresh(true)
            }
            if (isValueChanged) FAdsUtils.logIfDebug("banner show with uuid = " + currentBanner.isRequestId)
        }
    }

    override fun destroy() {
        // Pending timers are cleared first so no scheduled swap or load runs against the destroyed
        // banners.
        taskExecutor.clear()
        setEnabled(false)
        firstBanner?.setVisibleFlag(false)
        firstBanner?.destroy()
        secondBanner?.setVisibleFlag(false)
        secondBanner?.destroy()
        layout.removeAllViews()
        firstBanner = null
        secondBanner = null
        activity = null
    }

    override fun setActivity(activity: Activity) {
        this.activity = activity
    }

    override fun setListener(listener: FAdsAdmobMediationListener?) {
        firstBanner?.setListener(listener)
        secondBanner?.setListener(listener)
    }

    /**
     * In two-banner mode both banners get pending params, but only the current one gets setParams
     * at once. In single mode only the current banner is updated and disabled; the other banner
     * keeps its previous state.
     */
    fun setFadsParams(newFAdsParams: FAdsParams) {
        val isModeChanged = isSingleBanner != newFAdsParams.isSingleBannerView()
        isSingleBanner = newFAdsParams.isSingleBannerView()
        if (!isSingleBanner) {
            firstBanner?.let { banner ->
                banner.setPendingParams(newFAdsParams)
                if (currentBanner == banner) {
                    banner.setParams(newFAdsParams)
                }
                banner.setDisabled(isSingleBanner)
                FAdsUtils.logIfDebug("banner first setFadsParamsUpdated ok")
            }
            secondBanner?.let { banner ->
                banner.setPendingParams(newFAdsParams)
                if (currentBanner == banner) {
                    banner.setParams(newFAdsParams)
                }
                banner.setDisabled(isSingleBanner)
                FAdsUtils.logIfDebug("banner second setFadsParamsUpdated ok")
            }
        } else {
            currentBanner.updateParams(newFAdsParams)
            currentBanner.setDisabled(isSingleBanner)
            FAdsUtils.logIfDebug("single banner view setFadsParamsUpdated ok")
        }
        if (!isModeChanged) {
            return
        }
        if (isSingleBanner) {
            // Leaving two-banner mode drops every scheduled swap, reload and retry, clears the
            // retry flag the dropped retry would have cleared, and hides the banner that is no
            // longer current.
            taskExecutor.clear()
            bannerDelayed = false
            if (currentBanner == firstBanner) {
                secondBanner?.visibility = View.GONE
            } else if (currentBanner == secondBanner) {
                firstBanner?.visibility = View.GONE
            }
        } else {
            // Entering two-banner mode sets needsReload so the next load from the other banner
            // swaps through checkPendingSwap. It also ends the current banner's show period.
            needsReload = true
            currentBanner.isShowing = false
        }
    }

    /**
     * Both banners get the callback. The returned string comes from the current banner only.
     */
    override fun setOnBlockedNetworkListener(callback: AdCallback<String>?): String {
        if (currentBanner == firstBanner) {
            secondBanner?.setCallbackAndGetPackage(callback)
        } else {
            firstBanner?.setCallbackAndGetPackage(callback)
        }
        return currentBanner.setCallbackAndGetPackage(callback)
    }

    /**
     * The layout stays INVISIBLE until setBannerVisibility. The view is added only if the layout
     * has layout params. Everything after the add is size and margin logging, and any exception is
     * logged and swallowed.
     */
    private fun placeBanner(layoutGroup: FrameLayout) {
        layoutGroup.visibility = View.INVISIBLE
        try {
            if (layoutGroup.layoutParams != null) {
                addView()
            } else {
                FAdsUtils.logIfDebug("placeBanner error, getLayoutParams is empty")
            }
            val firstHeight = firstBanner?.getLayoutParams()?.height
            val firstWidth = firstBanner?.getLayoutParams()?.width
            val secondHeight = secondBanner?.getLayoutParams()?.height
            val secondWidth = secondBanner?.getLayoutParams()?.width
            FAdsUtils.logIfDebug("placeBanner ok, first: $firstHeight / $firstWidth, second: $secondHeight / $secondWidth")
            val firstMargin =
                (firstBanner?.getLayoutParams() as? FrameLayout.LayoutParams)?.bottomMargin
            val secondMargin =
                (secondBanner?.getLayoutParams() as? FrameLayout.LayoutParams)?.bottomMargin
            FAdsUtils.logIfDebug("placeBanner ok, first bottomMargin: $firstMargin; second bottomMargin: $secondMargin")
        } catch (e: Exception) {
            FAdsUtils.logIfDebug("try to placeBanner error " + e.localizedMessage)
        }
    }

    /**
     * Starts a show period: isShowing blocks loads of this banner and swaps away from it. When the
     * show delay (the current banner's network at scheduling time) ends, the flags are reset and a
     * swap is tried.
     */
    private fun prepareBanner(banner: BannerAdController) {
        banner.markLoaded()
        banner.isFirstLoad = false
        banner.isShowing = true
        taskExecutor.runDelayed(
            {
                banner.isFirstLoad = true
                banner.isShowing = false
                if (!canSwapBanners()) {
                    return@runDelayed
                }
                swapBanners()
            }, precacheTimeUseCase.getShowDelay(currentBanner.networkName)
        )
    }

    /**
     * Both nested classes' onAdLoad calls end here. If refresh is not allowed, the loaded ad
     * simply stays ready until setAutoRefresh later swaps it in.
     */
    private fun onLoadBanner(banner: BannerAdController) {
        if (!isRefreshAllowed()) {
            FAdsUtils.logIfDebug("banner error in onLoadBanner, reason: isNotInPauseMode false")
            return
        }
        checkLayoutChildren()
        checkPendingSwap(banner)
    }

    /**
     * Unlike onPause, this only sets the flag; the banners are not paused or hidden.
     */
    override fun setPauseMode(isPause: Boolean) {
        isPaused = isPause
        FAdsUtils.logIfDebug("setCustomPause: $isPause")
    }

    override fun isBannerAdaptive(): Boolean = currentBanner.isAdaptive

    /**
     * isActive is already true inside this branch, so a load is delayed only when the current
     * banner is loading and not in its post-show state. In every other case it loads at once.
     */
    private fun loadCurrentBanner(banner: BannerAdController?) {
        if (isActive && isAllowLoadBanner(banner)) {
            FAdsUtils.logIfDebug("loadCurrentBannerAfterPause isAllowLoadBanner ok ")
            if (!isCurrentBannerNew() && !isActiveAndIdle) {
                if (banner != null) {
                    FAdsUtils.logIfDebug("try to load banner with auction with pause")
                    taskExecutor.runDelayed(
                        {
                            // The state may have changed during the delay, so the guards are
                            // checked again.
                            if (!isActive || !isAllowLoadBanner(banner)) {
                                FAdsUtils.logIfDebug("loadCurrentBannerAfterPause state error after timer: ${logBannerState(banner)}")
                                return@runDelayed
                            }
                            loadBanner(banner)
                        }, precacheTimeUseCase.getLoadDelay(currentBanner.networkName)
                    )
                }
            } else {
                FAdsUtils.logIfDebug("try to load banner with auction")
                loadBanner(banner)
            }
        } else {
            FAdsUtils.logIfDebug("loadCurrentBannerAfterPause state error: ")
            if (banner != null) {
                logBannerState(banner)
            }
        }
    }

    /**
     * Reloads a banner that has no ready ad when the current banner is idle, the device is online
     * and no retry is pending.
     */
    private fun reloadIfPotentialStopped(bannerController: BannerAdController?) {
        if (currentBanner.isLoading || bannerController == null
            || bannerController.isAdapterReady
            || !FAdsConnectivity.isConnected()
            || bannerDelayed
        ) {
            return
        }
        // Used only in the log: 1 for first, 2 for second, 0 for neither.
        val word = if (bannerController == firstBanner) 1 else if (bannerController == secondBanner) 2 else 0
        // Set before loading because isAllowLoadBanner requires the visible flag.
        bannerController.setVisibleFlag(true)
        loadCurrentBanner(bannerController)
        FAdsUtils.logIfDebug("special case when WF banner is potential stopped, banner is: $word")
    }

    private class FirstBanner(
        activity: Activity,
        eventReporter: ReportingSink?,
        prepareParamsForEventUseCase: PrepareParamsForEventUseCase,
        featureFlagProvider: FeatureFlagProvider,
        backgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        private val controller: FAdsBannerController,
        params: FAdsParams
    ) : BannerAdController(
        activity,
        params,
        eventReporter,
        prepareParamsForEventUseCase,
        featureFlagProvider,
        backgroundTimeTrackingUseCase
    ) {
        /**
         * isFirstLoad is cleared before the callback so checkPendingSwap sees the banner as
         * already loaded.
         */
        override fun onAdLoad() {
            isFirstLoad = false
            controller.onLoadBanner(this)
        }

        /**
         * Failures go to the single-retry scheduler.
         */
        public override fun onAdFailedToLoad() {
            controller.scheduleBannerDelay(this)
        }
    }

    /**
     * Behaves the same as FirstBanner. The controller tells the two apart by reference, not by
     * class.
     */
    private class SecondBanner(
        activity: Activity,
        eventReporter: ReportingSink?,
        prepareParamsForEventUseCase: PrepareParamsForEventUseCase,
        featureFlagProvider: FeatureFlagProvider,
        backgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
        private val controller: FAdsBannerController,
        params: FAdsParams
    ) : BannerAdController(
        activity,
        params,
        eventReporter,
        prepareParamsForEventUseCase,
        featureFlagProvider,
        backgroundTimeTrackingUseCase
    ) {
        override fun onAdLoad() {
            isFirstLoad = false
            controller.onLoadBanner(this)
        }

        public override fun onAdFailedToLoad() {
            controller.scheduleBannerDelay(this)
        }
    }
}
