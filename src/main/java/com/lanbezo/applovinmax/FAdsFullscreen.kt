/*
 * Runs the MAX load waterfall and the show cycle for one fullscreen format; subclasses supply the
 * ad units and the concrete MAX object. load takes the current units and loadUnit creates one ad
 * at a time, then the MAX callbacks on this object move to the next unit, schedule a retry on a
 * main-thread handler, or mark the ad loaded. A show goes through showAd and then onAdDisplayed
 * and onAdHidden, or onAdDisplayFailed, which update the shared AdsState, send events to the
 * listener and run the finished callback. The loading, loaded and showing flags are plain fields
 * written by these callbacks and by the public setters.
 */
package com.lanbezo.applovinmax

import com.lanbezo.admobmediation.EventPriority
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import features.FeatureFlags
import logging.FAdsLogger
import managers.AdsMediator
import state.AdsState
import usecase.BackgroundTimeTrackingUseCase
import usecases.BannerLoader
import usecases.InterstitialLoader

/**
 * Loading and showing of one fullscreen ad through MAX, shared by FAdsInterstitial and
 * FAdsRewarded. A load walks the kind's ad units in order; when all fail, it starts over after
 * InterstitialLoader's retry delay. Events are "ad_<format>_<what>".
 */
abstract class FAdsFullscreen(
    private var activity: Activity,
    protected var config: FAdsConfig,
    private var listener: FAdsApplovinMaxListener?,
    private val format: String,
    private val mediator: AdsMediator,
    private val callback: FAdsCallback,
    private val loader: InterstitialLoader,
    private val placementHelper: AdPlacementHelper,
    protected val flags: FeatureFlags,
    private val clickTracking: BackgroundTimeTrackingUseCase,
    private val bannerLoader: BannerLoader?
) : MaxAdListener, MaxAdRevenueListener, AdsRegistry.Destroyable {
    /**
     * Retries are posted here; destroy and setCanLoad(false) remove them.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var ad: MaxInterstitialAd? = null
    /**
     * Fixed at the start of each load: ["a", "", "a", "b"] becomes ["a", "b"].
     */
    private var units: List<String> = emptyList()
    private var unitIndex = 0
    /**
     * Counts full passes in which every unit failed; it is reset on a load and passed to
     * getRetryDelay.
     */
    private var attempt = 0
    private var canLoad = true
    private var loading = false
    private var loaded = false
    private var showing = false
    private var showCalled = false
    private var destroyed = false
    private var placement: String? = null
    private var subPlacement: String? = null
    private var finishedCallback: AdFinishedCallback? = null
    private var autoShowCallback: Function0<Unit>? = null
    /**
     * Set by a failed show while an auto-show callback exists, and consumed by the next
     * onAdLoaded.
     */
    private var autoShowPending = false
    /**
     * A single Runnable instance, so removeCallbacks can cancel exactly the pending retry.
     */
    private val retryTask = Runnable { load() }

    /** The ad units this kind tries, in order. */
    protected abstract fun adUnits(): List<String>

    protected abstract fun createAd(adUnit: String): MaxInterstitialAd

    fun load() {
        // No-op while destroyed, disabled, mid-waterfall or already loaded, so repeated resume
        // calls never start a second waterfall.
        if (destroyed || !canLoad || loading || loaded) return
        units = adUnits().filter { it.isNotEmpty() }.distinct()
        // With no usable unit, loading stays false and no retry is scheduled.
        if (units.isEmpty()) return
        unitIndex = 0
        loading = true
        loadUnit()
    }

    private fun loadUnit() {
        val adUnit = units[unitIndex]
        bannerLoader?.onWaterfallStart(format, adUnit)
        // The previous MAX object is destroyed before the next is made, so this object holds only
        // one.
        ad?.destroy()
        ad = createAd(adUnit).also {
            it.setRevenueListener(this)
            AdsRegistry.getInstance().register(this)
            it.loadAd()
        }
    }

    /** Starts from a MAX ad loaded elsewhere, when one is given. */
    protected fun adopt(preloaded: MaxInterstitialAd?) {
        // A preloaded ad that is not ready is ignored. Once one is adopted, loaded is true and the
        // guard in load skips the posted load.
        if (preloaded != null && preloaded.isReady) {
            ad = preloaded
            loaded = true
        }
    }

    /**
     * Connection comes from the cached type without a re-read; network is added only when a MaxAd
     * is given, which load failures lack.
     */
    private fun params(adUnit: String?, ad: MaxAd? = null): HashMap<String, String> {
        val params = hashMapOf(
            "adUnit" to (adUnit ?: ""), "placement" to placementHelper.resolve(placement),
            "connection" to FAdsConnection.getConnectionType(activity, false)
        )
        FAdsUtils.putIfNotEmpty(params, "sub_placement", subPlacement)
        if (ad != null) params["network"] = network.NetworkNameResolver.resolve(ad.networkName)
        FAdsUtils.addCommonParams(params)
        return params
    }

    private fun event(what: String, params: HashMap<String, String>, priority: EventPriority) {
        // For example, format "interstitial" with what "cached" sends "ad_interstitial_cached".
        listener?.FAdsEvent("ad_${format}_$what", params, priority.value)
    }

    override fun onAdLoaded(ad: MaxAd) {
        loading = false
        loaded = true
        attempt = 0
        event("cached", params(ad.adUnitId, ad), EventPriority.DEFAULT)
        if (autoShowPending) {
            autoShowPending = false
            autoShowCallback?.invoke()
        }
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        val params = params(adUnitId)
        params["error"] = FAdsUtils.formatErrorMessage(error.message) ?: ""
        params["error_code"] = error.code.toString()
        event("failed", params, EventPriority.DEFAULT)
        // With units [a, b, c], a failure of a loads b; a failure of c ends the pass, sets attempt
        // to 1 and posts load(), which starts again at a.
        if (unitIndex + 1 < units.size) {
            unitIndex++
            loadUnit()
            return
        }
        loading = false
        // No retry is posted once loading is disabled or the object is destroyed.
        attempt++
        if (canLoad && !destroyed) handler.postDelayed(retryTask, loader.getRetryDelay(attempt))
    }

    override fun onAdDisplayed(ad: MaxAd) {
        showing = true
        // The shown ad is used up, so loaded is cleared; elapsedRealtime is the monotonic clock
        // that getLastShowTime and isDelayPassed compare against.
        loaded = false
        AdsState.setLastShowTime(format, SystemClock.elapsedRealtime())
        AdsState.fullscreenOnScreen = format
        event("impression", params(ad.adUnitId, ad), EventPriority.IMPORTANT)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        mediator.trackRevenue(ad.networkName, ad.adUnitId, ad.format.label, ad.revenue, listener)
        // formatRevenue gives "0" for non-positive revenue; the mediator gets the raw double, the
        // callback and listener get the string.
        val revenue = FAdsUtils.formatRevenue(listener, ad.revenue, ad.adUnitId, ad.networkName)
        callback.onImpression(revenue, ImpressionData.create(ad.networkName, ad.adUnitId, ad.format.label, revenue, ad.revenuePrecision))
        listener?.FAdsOnImpressionRevenue(if (format == "rewarded") 3 else 2, revenue)
    }

    override fun onAdClicked(ad: MaxAd) {
        val params = params(ad.adUnitId, ad)
        // Logged to click tracking first, then sent immediately under both the plain name and its
        // Adjust name.
        clickTracking.logEvent("ad_${format}_click", params)
        listener?.FAdsEventImmediately("ad_${format}_click", params, EventPriority.IMPORTANT.value)
        listener?.FAdsEventImmediatelyAdjust(usecase.AdjustEvents.adjustEventName("ad_${format}_click"), params, EventPriority.IMPORTANT.value)
    }

    override fun onAdHidden(ad: MaxAd) {
        showing = false
        AdsState.fullscreenOnScreen = null
        event("close", params(ad.adUnitId, ad), EventPriority.IMPORTANT)
        // The finished callback is not cleared, so it also runs on later hides and failed shows.
        finishedCallback?.invoke()
    }

    /** A failed show reloads; with an auto-show callback the ad is shown once loaded again. */
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        showing = false
        loaded = false
        val params = params(ad.adUnitId, ad)
        params["error"] = FAdsUtils.formatErrorMessage(error.message) ?: ""
        event("failtoshow", params, EventPriority.IMPORTANT)
        // The subclass hook runs before the finished callback, then load() starts a fresh
        // waterfall because loaded is now false.
        onShowFailed()
        autoShowPending = autoShowCallback != null
        finishedCallback?.invoke()
        load()
    }

    protected open fun onShowFailed() {}

    protected fun showAd() {
        // Without an ad nothing happens and no "show" event is sent; readiness is not checked
        // here.
        val current = ad ?: return
        FAdsLogger.logger.log("%s show %s", format, placement)
        event("show", params(current.adUnitId), EventPriority.IMPORTANT)
        current.showAd(placementHelper.resolve(placement), activity)
    }

    protected fun listener(): FAdsApplovinMaxListener? = listener

    fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
    }

    /** Turning loading back on starts a load at once. */
    fun setCanLoad(canLoad: Boolean) {
        this.canLoad = canLoad
        // Disabling cancels a pending retry but not a load already in progress.
        if (canLoad) load() else handler.removeCallbacks(retryTask)
    }

    fun resume() = load()

    fun updateConfig(config: FAdsConfig) {
        // Stored only; the new units are used at the next load, which calls adUnits() again.
        this.config = config
    }

    override fun destroy() {
        // The flag makes later load calls and retry scheduling no-ops.
        destroyed = true
        handler.removeCallbacks(retryTask)
        ad?.destroy()
        ad = null
        AdsRegistry.getInstance().unregister(this)
    }

    fun isLoading(): Boolean = loading
    /**
     * Needs both the own flag and MAX's readiness, so an ad MAX no longer holds ready reads as not
     * loaded.
     */
    fun isLoaded(): Boolean = loaded && ad?.isReady == true
    fun isShowing(): Boolean = showing
    fun getActivity(): Activity = activity
    fun setActivity(activity: Activity) { this.activity = activity }
    fun getLastShowTime(): Long = AdsState.getLastShowTime(format)
    fun getPlacement(): String? = placement
    fun setPlacement(placement: String?) { this.placement = placement }
    fun getSubPlacement(): String? = subPlacement
    fun setSubPlacement(subPlacement: String?) { this.subPlacement = subPlacement }
    /**
     * Set from outside, cleared by onShowFinished, read by onOtherActivityStarted.
     */
    fun setShowCalled(showCalled: Boolean) { this.showCalled = showCalled }

    fun setOnFinishedCallback(format: String, placement: String?, callback: AdFinishedCallback?) {
        finishedCallback = callback
    }

    fun onShowFinished() {
        showCalled = false
    }

    fun setOnAutoShowCallback(callback: Function0<Unit>?) {
        autoShowCallback = callback
    }

    /** Another activity started after a show was called: that is the ad on screen. */
    fun onOtherActivityStarted() {
        if (showCalled) showing = true
    }
}

/** An interstitial; it starts loading as soon as it is built. */
abstract class FAdsInterstitial(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, preloaded: MaxInterstitialAd?,
    mediator: AdsMediator, callback: FAdsCallback, loader: InterstitialLoader, placementHelper: AdPlacementHelper,
    flags: FeatureFlags, tracking: BackgroundTimeTrackingUseCase, bannerLoader: BannerLoader
) : FAdsFullscreen(activity, config, listener, "interstitial", mediator, callback, loader, placementHelper, flags, tracking, bannerLoader) {
    private var shownForRewarded = false

    init {
        adopt(preloaded)
        // Posted rather than run here, so adUnits(), which a concrete subclass implements, is not
        // called before that subclass has finished initialising.
        Handler(Looper.getMainLooper()).post { load() }
    }

    override fun createAd(adUnit: String): MaxInterstitialAd = MaxInterstitialAd(adUnit).also { it.setListener(this) }

    /** Marks a show made in place of a rewarded ad; it is reported under "rewarded_by". */
    fun setShownForRewarded(shownForRewarded: Boolean) {
        this.shownForRewarded = shownForRewarded
    }

    fun show() {
        // A sub-placement "level_end" becomes "rewarded_by:level_end"; none gives "rewarded_by:".
        if (shownForRewarded) setSubPlacement("rewarded_by:" + (getSubPlacement() ?: ""))
        showAd()
    }
}

/** A rewarded ad: loads when asked, and grants the reward through RewardedShowHelper. */
abstract class FAdsRewarded(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, mediator: AdsMediator,
    callback: FAdsCallback, loader: InterstitialLoader, flags: FeatureFlags, private val delayController: delay.DelayController,
    placementHelper: AdPlacementHelper, tracking: BackgroundTimeTrackingUseCase,
    private val delayHelper: usecases.RewardedDelayHelper, private val showHelper: rewardedshow.RewardedShowHelper
) : FAdsFullscreen(activity, config, listener, "rewarded", mediator, callback, loader, placementHelper, flags, tracking, null),
    MaxRewardedAdListener {
    private var showFailedCallback: Function0<Unit>? = null

    override fun createAd(adUnit: String): MaxInterstitialAd =
        com.applovin.mediation.ads.MaxRewardedAd.getInstance(adUnit).also { it.setListener(this) }

    /**
     * Passes the placement current at the time of the reward.
     */
    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) = showHelper.onRewarded(ad, reward, getPlacement())

    /**
     * Compares the last rewarded show time from AdsState with the delay given by delayHelper.
     */
    fun isDelayPassed(): Boolean = delayController.isDelayPassed(getLastShowTime(), delayHelper.getRewardedDelay())

    fun setOnShowFailedCallback(callback: Function0<Unit>?) {
        showFailedCallback = callback
    }

    override fun onShowFailed() {
        showFailedCallback?.invoke()
    }

    /**
     * Placement and sub-placement are set before showAd, so the show event and MAX's placement use
     * them.
     */
    fun show(placement: String?, subPlacement: String?) {
        setPlacement(placement)
        setSubPlacement(subPlacement)
        showAd()
    }
}
