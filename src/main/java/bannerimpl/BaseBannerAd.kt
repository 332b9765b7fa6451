/*
 * Holds the state and flow that every banner kind shares, leaving the views, their loads and the
 * choice of shown view to the subclass. The first start() on an enabled banner calls build(). Each
 * view's load answer passes through onViewLoaded or onViewFailed, which feed DelayHelper and call
 * the kind's hook. After a load, and by default after a failure, a main-looper timer is armed
 * whose task bumps refreshCount and calls onRefresh(). Only the shown view is ever visible, and
 * only while the host requests the show and the banner visibility is VISIBLE. The listener,
 * placement and callbacks are stored, so views created later get them too.
 */
package bannerimpl

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import banner.BannerExtra
import bannerad.BannerAd
import bannermodel.BannerManualDelaysModel
import bannerusecases.DelayHelper
import bannerusecases.ExpandedUseCase
import com.lanbezo.applovinmax.ActivityRunner
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsCallback
import com.lanbezo.applovinmax.FAdsConfig
import com.lanbezo.applovinmax.RevenueReporter
import com.lanbezo.applovinmax.ValueCallback
import com.lanbezo.admobmediation.FAdsCustomBannerViewGroup
import container.AdUnitProvider
import errors.ErrorReporter
import features.Feature
import features.FeatureFlags
import managers.AdsMediator
import mediation.FAdsBannerClickZoneBlocker
import rewardedshow.RewardedShowHelper
import tracking.AdEventTracker
import tracking.NetworkInfoHelper
import tracking.WaterfallTracker
import usecase.BackgroundTimeTrackingUseCase
import usecases.BannerViewClickHandlerUseCase
import usecases.InterstitialLoader
import usecases.RewardedDelayHelper

/**
 * What every banner kind shares: its BannerExtra views in the container, the show request and
 * pauses, the timer refresh (after each answer, DelayHelper's delay later) with the manual
 * delays' ad-unit rotation, click protection through FAdsBannerClickZoneBlocker, and the
 * callbacks FAdsCore hands in. A kind decides which views exist, what they load and which one
 * is shown.
 */
abstract class BaseBannerAd(
    private var activity: Activity,
    protected val container: FAdsCustomBannerViewGroup,
    protected val config: FAdsConfig,
    private val mediator: AdsMediator,
    private val runner: ActivityRunner,
    private val adsCallback: FAdsCallback,
    private val interstitialLoader: InterstitialLoader,
    protected val flags: FeatureFlags,
    private val delayHelper: DelayHelper,
    private val eventTracker: BackgroundTimeTrackingUseCase,
    private val expandedUseCase: ExpandedUseCase,
    private val rewardedDelayHelper: RewardedDelayHelper,
    private val adEventTracker: AdEventTracker,
    private val rewardedShowHelper: RewardedShowHelper,
    private val clickHandler: BannerViewClickHandlerUseCase
) : BannerAd {
    private var listener: FAdsApplovinMaxListener? = null
    private var enabled = false
    private var started = false
    private var paused = false
    /**
     * Set only through setCustomPauseMode; isPaused() is true when this or paused is set.
     */
    private var customPaused = false
    /**
     * The host's show request; false keeps every view hidden.
     */
    private var showRequested = false
    /**
     * Turns false when setBannerVisibility gets anything other than VISIBLE, and then hides every
     * view the same way a false show request does.
     */
    private var bannerVisible = true
    private var placement: String? = null
    private var subPlacement: String? = null
    private var sizeCheck: Function0<Unit>? = null
    private var protectionCallback: ValueCallback? = null
    private var networkCallback: ValueCallback? = null
    /**
     * The config ad unit at construction: the default for nextAdUnit and the reference for
     * isAdUnitChanged.
     */
    private val builtAdUnit = config.bannerAdUnit
    private val manualDelays = config.bannerManualDelays
    /**
     * A main-looper handler, so refreshTask and onRefresh run on the main thread, whichever thread
     * schedules them.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The count goes up before onRefresh, so the first timed refresh uses count 1 in nextAdUnit,
     * while the loads at build use 0.
     */
    private val refreshTask = Runnable { refreshCount++; onRefresh() }
    /**
     * Each blocked touch zone is reported as a block_banner_touch event through sendEvent.
     */
    private val blocker = FAdsBannerClickZoneBlocker(config, flags) { zone -> sendEvent("block_banner_touch", "zone", zone) }
    /**
     * All views in creation order. The kinds index into this list, and destroy empties it.
     */
    protected val views = ArrayList<BannerView>()
    protected var refreshCount = 0
        private set

    /** The view on screen, or null before one is chosen. */
    protected var shown: BannerView? = null
        set(value) {
            // Every change of shown re-applies visibility, so assigning it is how a kind puts a
            // view on screen.
            field = value
            applyVisibility()
        }

    /** The ad unit a view loads next; BannerExtra recreates its MAX view when it changes. */
    class AdUnitHolder(var adUnit: String) : AdUnitProvider {
        override fun getAdUnitId(): String = adUnit
    }

    /**
     * A BannerExtra whose load answers come back to this banner. It reads its ad unit through its
     * own holder, so load() changes the ad unit by assignment.
     */
    inner class BannerView(private val unit: AdUnitHolder, val record: String) : BannerExtra(
        activity, config, adsCallback, RevenueReporter(), mediator, flags, eventTracker, unit, expandedUseCase,
        NetworkInfoHelper(), adEventTracker, ErrorReporter(), WaterfallTracker()
    ) {
        override fun onBannerLoaded() = onViewLoaded(this)

        override fun onBannerLoadFailed() = onViewFailed(this)

        fun load(adUnit: String) {
            unit.adUnit = adUnit
            // Any ad unit other than the built one sets pendingParams to the config before the
            // restart; reloading the built unit leaves pendingParams as it was.
            if (isAdUnitChanged(adUnit)) pendingParams = config
            restartLoad(null, null)
        }
    }

    /** Creates the views and starts their first loads. */
    protected abstract fun build()

    /** The timer fired: load what comes next. */
    protected abstract fun onRefresh()

    /**
     * By default a kind does nothing more on a load.
     */
    protected open fun onLoaded(view: BannerView) {}

    /**
     * By default a failure waits the usual delay and then refreshes again.
     */
    protected open fun onFailed(view: BannerView) = scheduleRefresh()

    /** A view added to the container, hidden until shown, reporting to this banner's callbacks. */
    protected fun createView(adUnit: String, record: String, firstRequest: Boolean): BannerView {
        val view = BannerView(AdUnitHolder(adUnit), record)
        view.setEventListener(listener)
        view.setWaterfallRecord(record)
        view.setPlacement(placement)
        // The callbacks are read at each event, so a later setClickProtectionCallback or
        // setBlockedNetworkCallback also reaches views that already exist.
        view.setImpressionListener { protectionCallback?.invoke(it) }
        view.setNetworkListener { networkCallback?.invoke(it) }
        view.getAdView().visibility = View.GONE
        container.addView(view.getAdView())
        view.setFirstRequest(firstRequest)
        views.add(view)
        return view
    }

    /** The base ad unit, or the manual delays' rotation entry for the current refresh. */
    protected fun nextAdUnit(base: String = builtAdUnit): String {
        val model = manualDelays
        val items = model?.adUnitRotation?.adUnits
        // Rotation needs the model, its own switch (delays on and a non-empty list) and the
        // feature flag; without all of them the base ad unit is used.
        if (model == null || !model.isRotationEnabled() || items.isNullOrEmpty() ||
            !flags.isEnabled(Feature.BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION)
        ) return base
        // The steps split a cycle of refreshes. With entries X at step 2 and Y at step 1, counts 0
        // and 1 give X, count 2 gives Y, and count 3 starts over with X.
        var position = refreshCount % items.sumOf { it.step }
        for (item in items) {
            // An entry marked default (isDefault 1), or one without an ad unit, stands for the
            // base ad unit.
            if (position < item.step) return if (item.isDefault == 1 || item.adUnit.isNullOrEmpty()) base else item.adUnit!!
            position -= item.step
        }
        return base
    }

    private fun onViewLoaded(view: BannerView) {
        // DelayHelper hears each answer before the next delay is scheduled, so the delay it
        // returns already reflects this answer.
        delayHelper.onLoadResult(true)
        sizeCheck?.invoke()
        onLoaded(view)
        // A load by any view restarts the wait, so with several views loading the timer counts
        // from the last answer.
        scheduleRefresh()
    }

    private fun onViewFailed(view: BannerView) {
        delayHelper.onLoadResult(false)
        onFailed(view)
    }

    protected fun scheduleRefresh() {
        // Removing the task first keeps at most one refresh pending, however many answers arrive.
        handler.removeCallbacks(refreshTask)
        // No timer is armed while either pause holds, before the first start, or for kinds that
        // leave refreshing to MAX.
        if (!isPaused() && started && refreshesByTimer()) handler.postDelayed(refreshTask, delayHelper.getRefreshDelay())
    }

    /** The default banner leaves refreshing to MAX. */
    protected open fun refreshesByTimer(): Boolean = true

    private fun applyVisibility() {
        val visible = showRequested && bannerVisible
        // Views that are not shown are set GONE, and so is every view when the banner should not
        // be visible; views already GONE are left untouched.
        views.filter { it !== shown || !visible }.forEach { if (it.getVisibility() != View.GONE) it.setVisibility(View.GONE) }
        // With nothing shown yet, this method only hides views.
        val current = shown ?: return
        if (visible) {
            // This method makes the container visible but never hides it; only
            // setContainerVisibility does that.
            container.visibility = View.VISIBLE
            current.setVisibility(View.VISIBLE)
            current.updateAutoRefresh()
        }
    }

    override fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
        views.forEach { it.setEventListener(listener) }
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun start() {
        // A disabled banner ignores start entirely, including the first build.
        if (!enabled) return
        if (!started) {
            started = true
            build()
        } else if (paused) {
            paused = false
            scheduleRefresh()
        }
    }

    override fun pause() {
        paused = true
        handler.removeCallbacks(refreshTask)
        // Also pauses the MAX auto refresh of each view. A pending timer refresh is dropped, not
        // deferred.
        views.forEach { it.pauseAutoRefresh() }
    }

    override fun destroy() {
        handler.removeCallbacks(refreshTask)
        // Each ad view is removed from the container before the view is destroyed.
        views.forEach { view -> view.getAdView()?.let { container.removeView(it) }; view.destroy() }
        views.clear()
        blocker.clearReferences()
    }

    override fun isPaused(): Boolean = paused || customPaused

    override fun setShowRequested(requested: Boolean) {
        showRequested = requested
        // A show request on a paused banner resumes it through start().
        if (requested && paused) start()
        applyVisibility()
    }

    override fun setCustomPauseMode(paused: Boolean) {
        customPaused = paused
        // Turning custom pause off re-arms the timer at once, unless the normal pause still holds.
        if (paused) handler.removeCallbacks(refreshTask) else scheduleRefresh()
    }

    override fun setContainerVisibility(visibility: Int) {
        container.visibility = visibility
    }

    override fun setBannerVisibility(visibility: Int) {
        // Only VISIBLE counts as visible; INVISIBLE and GONE both hide the views.
        bannerVisible = visibility == View.VISIBLE
        applyVisibility()
    }

    /**
     * Only applyVisibility makes a view VISIBLE, so this is true only while a show request is also
     * active.
     */
    override fun isNeedOnScreen(): Boolean = bannerVisible && shown?.getVisibility() == View.VISIBLE

    override fun setOnSizeCheck(check: Function0<Unit>?) {
        sizeCheck = check
    }

    override fun refreshSize() = views.forEach { it.hideIfLargerThanContainer() }

    /**
     * Decided by the first view created, and false before build.
     */
    override fun isAdaptive(): Boolean = views.firstOrNull()?.isAdaptiveBanner() ?: false

    /**
     * Kinds without extra models answer null; ExtraWaterfallBannerAd overrides this.
     */
    override fun checkExtraModels(models: List<*>?): Boolean? = null

    override fun getManualDelaysModel(): BannerManualDelaysModel? = manualDelays

    /**
     * Compares with the ad unit at construction, not with what a view is loading now.
     */
    override fun isAdUnitChanged(adUnit: String): Boolean = adUnit != builtAdUnit

    override fun getActivity(): Activity? = activity

    override fun setActivity(activity: Activity) {
        // Views take the activity that is current when they are created, so a new activity reaches
        // only views made after this call.
        this.activity = activity
    }

    override fun setPlacement(placement: String?) {
        this.placement = placement
        views.forEach { it.setPlacement(placement) }
    }

    override fun setSubPlacement(subPlacement: String?) {
        this.subPlacement = subPlacement
    }

    override fun setClickProtectionCallback(callback: ValueCallback?): Boolean {
        protectionCallback = callback
        // Answers with the shown view's state at this moment, and false while nothing is shown.
        return shown?.googleAdLoaded ?: false
    }

    override fun enableClickProtection() = blocker.scheduleAddBlockers(container)

    override fun disableClickProtection() = blocker.scheduleRemoveAllBlockers(container)

    override fun setBlockedNetworkCallback(callback: ValueCallback?) {
        networkCallback = callback
        val current = shown?.networkKey
        // A network that is already known is sent at once, so a new callback does not wait for the
        // next impression.
        if (callback != null && !current.isNullOrEmpty()) callback.invoke(current)
    }

    /**
     * Sends through the shown view, or through the first view before any is shown; the event is
     * dropped when no views exist.
     */
    override fun sendEvent(event: String, key: String, value: String) {
        (shown ?: views.firstOrNull())?.sendSdkData(event, key, value)
    }
}
