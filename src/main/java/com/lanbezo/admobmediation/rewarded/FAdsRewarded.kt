/*
 * Loads, shows and reports one AdMob rewarded ad at a time, and reloads it after it closes, fails
 * or goes stale. The flow is that loadAd claims a single load slot, lets the bidding adapter fill
 * the request, and then startLoad passes this object to RewardedAd.load. The load outcome comes
 * back through onAdLoaded or onAdFailedToLoad, and a successful load attaches the show and
 * paid-event callbacks. showRewarded starts playback with this object as the reward listener, and
 * onUserEarnedReward or sendRewardFallback grant the reward at most once per load cycle. The
 * boolean and atomic flags are shared by all of these paths and decide when a new load is allowed.
 */
package com.lanbezo.admobmediation.rewarded

import android.app.Activity
import android.os.SystemClock
import android.text.TextUtils
import com.lanbezo.admobmediation.AdEventInfo
import com.lanbezo.admobmediation.AdFormat
import com.lanbezo.admobmediation.ProtectionTimer
import com.lanbezo.admobmediation.AdsErrorEvent
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsConnectivity
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsWaterfall
import com.lanbezo.admobmediation.ImpressionParamsBuilder
import com.lanbezo.admobmediation.PrecisionMapper
import com.lanbezo.admobmediation.RetryPolicy
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider
import com.lanbezo.admobmediation.reporting.ReportingSink
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import app.mediation.adapters.AdLoader
import app.mediation.adapters.BidMachineRewardedAdapter
import e.AdNetworkExtras
import network.NetworkNameResolver
import usecase.BackgroundTimeTrackingUseCase
import usecase.AdjustEvents
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serves as both the load callback and the reward listener, so RewardedAd.load and RewardedAd.show
 * call straight back into this instance. The activity is held only weakly, and most paths stop
 * quietly once it has been collected.
 */
class FAdsRewarded(
    activity: Activity,
    private var params: FAdsParams,
    private val listener: FAdsAdmobMediationListener?,
    private val reporter: ReportingSink?,
    private val featureFlagProvider: FeatureFlagProvider,
    private val fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase
) : RewardedAdLoadCallback(), OnUserEarnedRewardListener {

    /**
     * Fills the AdRequest.Builder with bid data before startLoad sends the request.
     */
    private val adRequester: AdLoader = BidMachineRewardedAdapter()

    /**
     * Set from outside through setCancelCallback. It runs when an ad appears, when a load fails
     * and when playback fails.
     */
    private var cancelCallback: (() -> Unit)? = null

    /**
     * This ad unit is used for every request, and isRewardedLoaded compares the cached ad's own
     * unit against it. A parameter swap therefore makes an ad loaded for the old unit count as not
     * loaded.
     */
    private var adUnitId = params.adUnitRewarded
    private var creativeId: String? = ""
    private var adapterClassName: String? = ""
    /**
     * Scratch map reused by buildEventParams; it is cleared on each build and never handed out
     * directly.
     */
    private val eventParams = HashMap<String, String>()

    /**
     * nextDelay supplies the wait before each retry after a failed load, and reset is called after
     * a successful load. applyPendingParams rebuilds the policy whenever the delays change.
     */
    private var retryPolicy: RetryPolicy = RetryPolicy(15000L, params.rewardedDelays)
    private val protectionTimer = ProtectionTimer(activity)

    /**
     * It is a var because setActivity can replace it with a reference to a newer activity.
     */
    private var activityRef = WeakReference(activity)
    /**
     * Retry and delay coroutines run on the main thread under a SupervisorJob, so one failing
     * coroutine does not cancel the others. destroy cancels all of them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var placement: String? = null
    private var tag: String? = null
    /**
     * Set by the paid-event listener and cleared on each load result. It is added to reward events
     * only when it is not blank.
     */
    private var revenue: String? = null

    private var active: Boolean = false
    /**
     * While this is true, loadAd refuses to start, so no load can begin ahead of a scheduled
     * retry.
     */
    private var retryPending = AtomicBoolean(false)
    /**
     * Elapsed-realtime timestamp, not wall-clock time. It is refreshed when an ad shows, when it
     * is dismissed and when a reward is earned.
     */
    private var lastRewardTime = 0L
    private var isAdShowing = false
    private var rewardedAd: RewardedAd? = null
    private var firstLoad: Boolean = true

    /**
     * Starts true, turns false once an ad appears and goes back to true on dismiss.
     * checkRewardProtection skips its work while this is true.
     */
    private var readyForShow = true
    private var realImpression = false
    /**
     * These two flags keep the reward to one per cycle: whichever path grants it first blocks the
     * other. Both are cleared at the start of each new load.
     */
    private var isRewardGranted = false
    private var isRewardFallbackSent = false

    /**
     * Updated parameters wait here until the next loadAd so that a request already in flight keeps
     * the unit it started with.
     */
    private var pendingParams: FAdsParams? = null
    /**
     * While this is true, isRewardedLoaded reports false even if an ad is cached. startLoad clears
     * it once a fresh request has been sent.
     */
    private var loadPending = false
    private var loadInProgress = AtomicBoolean(false)
    /**
     * Read by retryLoadIfNeeded to decide whether a claimed load slot has gone stale.
     */
    private var lastLoadTime = 0L

    private fun loadAd() {
        val activity = activityRef.get() ?: return
        // The compareAndSet is what claims the single load slot, so at most one request is in
        // flight. Because && short-circuits, it only runs once the other checks have passed, so a
        // refused call never holds the slot.
        val canRequest = !isRewardedLoaded() &&
                !retryPending.get() &&
                !isShowCalled() &&
                loadInProgress.compareAndSet(false, true)
        // Returning here leaves every flag untouched, so a refused call has no side effects.
        if (!canRequest) return
        // A new cycle begins here, so the reward from the previous ad can no longer block or
        // duplicate a reward from this one.
        resetRewardFlags()
        applyPendingParams()
        lastLoadTime = SystemClock.elapsedRealtime()
        // A protection timer left from the previous show must not fire while the new load runs.
        protectionTimer.stop("rewarded")
        val requestBuilder = AdRequest.Builder()
        val requestExtras = AdNetworkExtras.commonExtras()
        if (requestExtras != null) {
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, requestExtras)
        }
        val activityExtras = AdNetworkExtras.activityExtras(activity)
        if (activityExtras != null) {
            // One bundle per adapter: the common extras go into this one, not replaced by it.
            requestExtras?.let { activityExtras.putAll(it) }
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, activityExtras)
        }
        // Runs after both bundles are added, so whatever it sets on the builder is applied last.
        AdNetworkExtras.applyExtras(featureFlagProvider, params, requestBuilder)
        // startLoad runs only when the adapter invokes this lambda. Until then, loadInProgress
        // stays claimed.
        adRequester.loadBid(params, requestBuilder, activity) { builder ->
            startLoad(builder.build())
        }
    }

    private fun resetRewardFlags() {
        setRewardFallbackSent(false)
        setRewardGranted(false)
    }

    private fun applyPendingParams() {
        val pending = pendingParams
        if (pending != null && !TextUtils.isEmpty(pending.adUnitRewarded)) {
            params = pending
            adUnitId = params.adUnitRewarded
            retryPolicy = RetryPolicy(15000L, pending.rewardedDelays)
            FAdsUtils.logIfDebug("rewarded, applied NEW AdUnitId: $adUnitId")
            FAdsUtils.logIfDebug("rewarded, updated fAdsParams ok: $pending")
            pendingParams = null
        }
    }

    private fun startLoad(request: AdRequest) {
        // Marks the start of the load for the waterfall timing that the load callbacks later
        // measure with calculateRewardedTimeWaterfall.
        FAdsWaterfall.setRewardedTimeWaterfall()
        val activity = activityRef.get() ?: return
        // Passing this makes onAdLoaded or onAdFailedToLoad the next step. If the activity is
        // gone, no request is made and the claimed slot stays set until the 120 s stale check in
        // retryLoadIfNeeded frees it.
        RewardedAd.load(activity, adUnitId, request, this)
        val baseParams = buildEventParams()
        FAdsUtils.logWithParams("rewarded request", baseParams)
        listener?.FAdsEvent("ad_rewarded_request", baseParams, EventPriority.IMPORTANT.value)
        // Cleared only after the request has gone out, so an ad cached earlier still does not
        // count as loaded during the gap.
        setLoadPending(false)
    }

    private fun handlePlaybackError(adUnitId: String, adapterClassName: String?, creativeId: String?, adError: AdError) {
        // Dropping the ad makes isRewardedLoaded false, which lets the retry at the end start a
        // new load.
        rewardedAd = null
        FAdsUtils.logIfDebug("rewarded onAdDisplayFailed: ${adError.message}")
        invokeCancelCallback()
        val params = buildEventParams {
            put("network", NetworkNameResolver.resolve(adapterClassName))
            put("adUnit", adUnitId)
            put("error", FAdsUtils.truncateTo100(adError.message))
            put("error_code", adError.code.toString())
            putIfNotBlank("creative_id", creativeId)
        }
        FAdsUtils.logWithParams("rewarded playback error", params)
        listener?.FAdsEvent("ad_rewarded_failtoplay", params, EventPriority.IMPORTANT.value)
        // The params map is copied, so adding the fallback fields does not change the map already
        // sent with the failtoplay event.
        sendRewardFallback(listener, HashMap(params), "failtoplay")
        // All show flags are cleared before the retry because loadAd refuses to start while a show
        // is marked or the slot is held.
        loadInProgress.set(false)
        setAdShowing(false)
        setRealImpression(false)
        retryLoadIfNeeded()
    }

    private fun attachFullScreenCallback() {
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                invokeCancelCallback()
                // Marks that playback is under way. Together with setRealImpression, this lets
                // checkRewardProtection start its timer.
                setReadyForShow(false)
                setRealImpression(true)
                lastRewardTime = SystemClock.elapsedRealtime()
                loadInProgress.set(false)
                FAdsUtils.logIfDebug("rewarded show")
            }

            override fun onAdImpression() {
                FAdsUtils.logIfDebug("rewarded impression callback")
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Reports the unit of the ad that failed, which can differ from the current
                // adUnitId after a parameter swap.
                val adUnitId = rewardedAd?.adUnitId ?: this@FAdsRewarded.adUnitId
                handlePlaybackError(adUnitId, adapterClassName, creativeId, adError)
                // No ad came up, so the fullscreen that the show started ends here.
                listener?.FAdsEndedFullscreen()
            }

            override fun onAdDismissedFullScreenContent() {
                // Each ad is shown only once, so the reference is dropped and the reload below
                // fetches a new one.
                rewardedAd = null
                setReadyForShow(true)
                setAdShowing(false)
                setRealImpression(false)
                lastRewardTime = SystemClock.elapsedRealtime()
                val params = buildEventParams {
                    put("network", NetworkNameResolver.resolve(adapterClassName))
                }
                FAdsUtils.logWithParams("rewarded closed", params)
                listener?.FAdsEvent("ad_rewarded_close", params, EventPriority.IMPORTANT.value)
                loadInProgress.set(false)
                // The flag is set now and cleared inside the coroutine. Because Dispatchers.Main
                // dispatches the block for later, other loadAd calls are refused until this
                // callback has returned.
                retryPending.set(true)
                protectionTimer.stop("rewarded")
                scope.launch {
                    retryPending.set(false)
                    retryLoadIfNeeded()
                }
            }

            override fun onAdClicked() {
                val params = buildEventParams {
                    put("network", NetworkNameResolver.resolve(adapterClassName))
                    put("placement", placement ?: "")
                    put("tag", tag ?: "")
                    putIfNotBlank("creative_id", creativeId)
                }
                fAdsBackgroundTimeTrackingUseCase.logEvent("ad_rewarded_click", params)
                val infoParams = HashMap(params)
                // Each click gets its own random event id, so two clicks on the same ad produce
                // two distinct events.
                infoParams["EVENT_ID"] = UUID.randomUUID().toString()
                infoParams.putIfNotBlank("USER_ID", this@FAdsRewarded.params.userId)
                FAdsUtils.logWithParams("rewarded clicked", infoParams)
                listener?.FAdsEventImmediately("ad_rewarded_click", infoParams, EventPriority.IMPORTANT.value)
                listener?.FAdsEventImmediatelyAdjust(AdjustEvents.adjustEventName("ad_rewarded_click"), infoParams, EventPriority.IMPORTANT.value)
                loadInProgress.set(false)
            }
        }
    }

    private fun attachPaidEventListener() {
        // AdMob calls this for each paid impression. The revenue string returned by
        // sendImpressionData is stored so that later reward events can carry it.
        rewardedAd?.setOnPaidEventListener { adValue ->
            val impressionRevenue = FAdsUtils.sendImpressionData(listener, adValue, adUnitId, adapterClassName)
            revenue = impressionRevenue
            reportImpression(impressionRevenue, adValue)
        }
    }

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        // The callbacks attached next read this field, so it must be set before they are attached.
        this.rewardedAd = rewardedAd
        revenue = null
        attachFullScreenCallback()
        attachPaidEventListener()
        creativeId = getResponseId(rewardedAd)
        adapterClassName = getMediationAdapterClassName(rewardedAd)
        val baseParams = buildEventParams {
            put("network", NetworkNameResolver.resolve(adapterClassName))
            putIfNotBlank("creative_id", creativeId)
            putIfNotBlank("ad_source_name", getAdSourceName(rewardedAd))
            putIfNotBlank("ad_source_id", getAdSourceId(rewardedAd))
            putIfNotBlank("ad_source_instance_name", getAdSourceInstanceName(rewardedAd))
            putIfNotBlank("ad_source_instance_id", getAdSourceInstanceId(rewardedAd))
        }
        FAdsWaterfall.setUpLatency(listener, rewardedAd.responseInfo, FAdsWaterfall.getRewardedLatencyWaterfall(), baseParams)
        FAdsWaterfall.calculateRewardedTimeWaterfall(activityRef.get(), true, null)
        FAdsUtils.logWithParams("rewarded loaded", baseParams)
        FAdsWaterfall.printWaterfallInfo(rewardedAd.responseInfo)
        listener?.FAdsEvent("ad_rewarded_cached", baseParams, EventPriority.DEFAULT.value)
        // Frees the slot, but no new load starts because isRewardedLoaded is now true. The next
        // load comes only after the ad is shown or lost.
        loadInProgress.set(false)
        if (firstLoad) firstLoad = false
        // The next failure after a success starts again from the first delay in the policy.
        retryPolicy.reset()
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        rewardedAd = null
        revenue = null
        invokeCancelCallback()
        creativeId = getLoadResponseId(loadAdError)
        val params = buildEventParams {
            put("error", FAdsUtils.truncateTo100(loadAdError.message))
            put("error_code", loadAdError.code.toString())
            putIfNotBlank("creative_id", creativeId)
        }
        FAdsWaterfall.setUpLatency(listener, null, FAdsWaterfall.getRewardedLatencyWaterfall(), params)
        FAdsWaterfall.calculateRewardedTimeWaterfall(activityRef.get(), false, loadAdError.message)
        FAdsUtils.logWithParams("rewarded failed to load. error = ${loadAdError.message}", params)
        FAdsWaterfall.printWaterfallInfo(loadAdError.responseInfo)
        listener?.FAdsEvent("ad_rewarded_failed", params, EventPriority.DEFAULT.value)
        protectionTimer.stop("rewarded")
        // Retries only while active. When inactive, the ad stays empty until setActive(true) or
        // showRewarded asks for a load.
        if (active) {
            retryPending.set(true)
            // Each failure in a row moves further along the delays from rewardedDelays, until a
            // success calls reset.
            val retryDelay = retryPolicy.nextDelay()
            FAdsUtils.logIfDebug("rewarded postDelayed $retryDelay")
            scope.launch {
                delay(retryDelay)
                retryPending.set(false)
                retryLoadIfNeeded()
            }
        }
        // The slot is freed only after retryPending is set, so loadAd keeps refusing until the
        // scheduled delay has passed.
        loadInProgress.set(false)
        setAdShowing(false)
        setRealImpression(false)
        if (firstLoad) firstLoad = false
    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {
        lastRewardTime = SystemClock.elapsedRealtime()
        // Placement and tag are the values that showRewarded stored for this show.
        val params = buildEventParams {
            put("network", NetworkNameResolver.resolve(adapterClassName))
            put("placement", placement ?: "")
            put("tag", tag ?: "")
            putIfNotBlank("revenue", revenue)
        }
        FAdsUtils.logWithParams("rewarded completed", params)
        // The fallback has already granted the reward in this cycle
        if (!isRewardFallbackSent()) {
            setRewardGranted(true)
            listener?.FAdsEvent("ad_rewarded_shouldreward", params, EventPriority.IMPORTANT.value)
            listener?.FAdsShouldReward()
        }
    }

    // feature flags: fail to show
    fun simulateFailToShow() {
        setLoadPending(true)
        setAdShowing(false)
        val error = AdsErrorEvent(AdsErrorEvent.AdsEventType.AD_FAIL_TO_SHOW_REWARD).toLoadAdError()
        reportShowFailure(
            if (featureFlagProvider.isEnabled(AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) "TestFailToShow" else null,
            error
        )
    }

    private fun reportShowFailure(adNetwork: String?, error: LoadAdError) {
        // An empty or null label falls back to the adapter class of the last loaded ad, and to an
        // empty string if there is none.
        val network = if (adNetwork.isNullOrEmpty()) adapterClassName ?: "" else adNetwork
        val params = buildEventParams {
            put("error", FAdsUtils.truncateTo100(error.message))
            put("error_code", error.code.toString())
            put("network", NetworkNameResolver.resolve(network))
            putIfNotBlank("creative_id", creativeId)
        }
        listener?.FAdsEvent("ad_rewarded_failtoshow", params, EventPriority.IMPORTANT.value)
        // Closes the fullscreen state that showRewarded opened with FAdsStartedFullscreen.
        listener?.FAdsEndedFullscreen()
        sendRewardFallback(listener, HashMap(params), "failtoshow")
    }

    private fun sendRewardFallback(listener: FAdsAdmobMediationListener?, params: HashMap<String, String>, type: String) {
        // The reward is granted here only if no real reward came in this cycle and the feature
        // flag allows it. Setting the sent flag then stops onUserEarnedReward from granting a
        // second reward.
        if (!isRewardGranted() && featureFlagProvider.isEnabled(AdsFeature.SHOULD_INVOKE_REWARD_FALLBACK)) {
            setRewardFallbackSent(true)
            params.putIfNotBlank("revenue", revenue)
            params["type"] = type
            // Placement and tag come from the last showRewarded call and become empty strings if
            // unset.
            params["placement"] = getPlacement() ?: ""
            params["tag"] = getTag() ?: ""
            listener?.FAdsEvent("ad_rewarded_shouldreward_fallback", params, EventPriority.IMPORTANT.value)
            listener?.FAdsShouldReward()
        }
    }

    /**
     * Each of these readers returns an empty string when the ad, its response info or the field is
     * missing, so putIfNotBlank leaves out the matching key.
     */
    private fun getLoadResponseId(loadAdError: LoadAdError): String = loadAdError.responseInfo?.responseId ?: ""

    private fun getResponseId(rewardedAd: RewardedAd?): String = rewardedAd?.responseInfo?.responseId ?: ""

    private fun getMediationAdapterClassName(rewardedAd: RewardedAd?): String = rewardedAd?.responseInfo?.mediationAdapterClassName ?: ""

    private fun getAdSourceName(rewardedAd: RewardedAd?): String = rewardedAd?.responseInfo?.loadedAdapterResponseInfo?.adSourceName ?: ""

    private fun getAdSourceId(rewardedAd: RewardedAd?): String = rewardedAd?.responseInfo?.loadedAdapterResponseInfo?.adSourceId ?: ""

    private fun getAdSourceInstanceName(rewardedAd: RewardedAd?): String = rewardedAd?.responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceName ?: ""

    private fun getAdSourceInstanceId(rewardedAd: RewardedAd?): String = rewardedAd?.responseInfo?.loadedAdapterResponseInfo?.adSourceInstanceId ?: ""

    private fun reportImpression(revenue: String, adValue: AdValue?) {
        // Falls back to precision type 4 when no AdValue is given. The currency code falls back to
        // an empty string.
        val precision = PrecisionMapper.precisionName(adValue?.precisionType ?: 4)
        val currencyCode = adValue?.currencyCode ?: ""
        val params = buildEventParams {
            put("network", NetworkNameResolver.resolve(adapterClassName))
            put("placement", placement ?: "")
            put("tag", tag ?: "")
            putIfNotBlank("creative_id", creativeId)
            putIfNotBlank("ad_source_name", getAdSourceName(rewardedAd))
            putIfNotBlank("ad_source_id", getAdSourceId(rewardedAd))
            putIfNotBlank("ad_source_instance_name", getAdSourceInstanceName(rewardedAd))
            putIfNotBlank("ad_source_instance_id", getAdSourceInstanceId(rewardedAd))
            putIfNotBlank("revenue", revenue)
            putIfNotBlank("precision", precision)
        }
        FAdsUtils.logWithParams("rewarded impression", params)
        AdjustEvents.sendImpression(listener, featureFlagProvider, "ad_rewarded_impression", params, EventPriority.IMPORTANT.value, this.params)
        listener?.FAdsEvent("ad_rewarded_impression", params, EventPriority.IMPORTANT.value)
        // The same revenue and precision that go into the event are passed to the reporter, so
        // both report one figure per impression.
        val info = AdEventInfo(
            adUnitId,
            adapterClassName,
            AdFormat.REWARDED,
            revenue,
            precision,
            currencyCode
        )
        reporter?.report(revenue, ImpressionParamsBuilder.buildImpressionParams(info))
    }

    /**
     * Every event starts with connection, adUnit and mediation fields, and the block then adds to
     * or overrides them. A copy is returned, so the next build cannot change a map already handed
     * to a listener. Example: a close event yields connection, adUnit, the mediation fields and
     * network.
     */
    private inline fun buildEventParams(block: MutableMap<String, String>.() -> Unit = {}): HashMap<String, String> {
        eventParams.clear()
        // Uses "unknown" when the activity has been collected.
        eventParams["connection"] = activityRef.get()?.let {
            FAdsConnectivity.getConnectionName(it, false)
        } ?: "unknown"
        eventParams["adUnit"] = adUnitId
        FAdsUtils.addMediation(eventParams)
        eventParams.block()
        return HashMap(eventParams)
    }

    /**
     * Skips null, empty and whitespace-only values, so optional fields such as creative_id are
     * left out instead of sent empty.
     */
    private inline fun MutableMap<String, String>.putIfNotBlank(key: String, value: String?) {
        if (!value.isNullOrBlank()) this[key] = value
    }

    fun isShowCalled(): Boolean = isAdShowing

    /**
     * Check if Ad was loaded and is ready to be displayed.
     */
    fun isRewardedLoaded(): Boolean = rewardedAd != null && rewardedAd?.adUnitId == adUnitId && isNotLoadPending()

    /**
     * Set active
     */
    fun setActive(active: Boolean) {
        // Only a switch from inactive to active with no load running schedules a load. A repeated
        // setActive(true), or a call while a load holds the slot, does nothing here.
        val needRetry = this.active != active && active && !loadInProgress.get()
        this.active = active
        if (needRetry) {
            FAdsUtils.logIfDebug("rewarded setActive: $active")
            scope.launch {
                // After one second the state is checked again, and the load is skipped if an ad
                // arrived or a show began during the wait.
                delay(1000)
                if (!isRewardedLoaded() && !isShowCalled()) {
                    retryLoadIfNeeded()
                } else {
                    FAdsUtils.logIfDebug("rewarded postDelayed setActive skip; isRewardedLoaded=${isRewardedLoaded()}, isQueueRewardStatesBroken=$loadPending, isShowCalled=${isShowCalled()}")
                }
            }
        } else {
            FAdsUtils.logIfDebug("rewarded setActive noop; isRewardedStartLoad=${loadInProgress.get()}, active=$active")
        }
    }

    /**
     * If needed try to load new Rewarded Video.
     */
    fun retryLoadIfNeeded() {
        // While inactive, neither retries nor show requests start a load.
        if (!active) return

        // A load running for more than two minutes is treated as stale
        if (loadInProgress.get()) {
            // Example: lastLoadTime 10_000 and now 140_000 give a wait of 130_000, which is over
            // 120_000, so the slot is freed and loadAd may claim it again.
            val waitTime = SystemClock.elapsedRealtime() - lastLoadTime
            if (waitTime > 120_000L) loadInProgress.set(false)
        }

        loadAd()
    }

    /**
     * Release Rewarded Video resources
     */
    fun destroy() {
        try {
            // Runs first so that retryLoadIfNeeded, if it is reached during teardown, returns at
            // once.
            setActive(false)
            rewardedAd = null
            activityRef.clear()
            protectionTimer.stop("rewarded")
            adRequester.cleanup()
            FAdsUtils.logIfDebug("rewarded try to destroyRewardedVideo")
            FAdsUtils.logIfDebug("rewarded hasVideo for adUnitId: ${isRewardedLoaded()}")
        } catch (ex: Exception) {
            FAdsUtils.logIfDebug("rewarded destroy error: ${ex.localizedMessage}")
        } finally {
            // Placed in finally so that pending retry and delay coroutines are cancelled even if a
            // cleanup step throws.
            scope.cancel()
        }
    }

    fun showRewarded(placement: String?, tag: String?) {
        setPlacement(placement)
        setTag(tag)

        // Placement and tag are stored before the event so that the click, reward and impression
        // events of this show carry them.
        val baseParams = buildEventParams {
            put("network", NetworkNameResolver.resolve(adapterClassName))
            put("placement", placement ?: "")
            putIfNotBlank("creative_id", creativeId)
        }
        FAdsUtils.logWithParams("rewarded show called", baseParams)
        listener?.FAdsEvent("ad_rewarded_show", baseParams, EventPriority.IMPORTANT.value)
        listener?.FAdsStartedFullscreen()

        val activity = activityRef.get()
        // Shows only an ad loaded for the current unit while an activity is present. Otherwise a
        // load is requested and no ad is played for this call.
        if (isRewardedLoaded() && rewardedAd != null && activity != null) {
            when {
                featureFlagProvider.isEnabled(AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_PLAY) -> {
                    FAdsUtils.logIfDebug("!!!_ATTENTION_!!! Rewarded option fail to play is enabled.")
                    invokeCancelCallback()
                    val adUnitId = rewardedAd?.adUnitId ?: this.adUnitId
                    // Sends the fail-to-play path as if AdMob had reported it, with TestFailToPlay
                    // as the network label.
                    handlePlaybackError(adUnitId, "TestFailToPlay", creativeId, AdsErrorEvent(AdsErrorEvent.AdsEventType.AD_FAIL_TO_PLAY_REWARD).toLoadAdError())
                }
                // With this test flag on, the ad stays cached and is not shown, and only this log
                // line is written.
                featureFlagProvider.isEnabled(AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_SHOW) -> {
                    FAdsUtils.logIfDebug("!!!_ATTENTION_!!! Rewarded option fail to show is enabled.")
                }
                else -> rewardedAd?.show(activity, this)
            }
        } else {
            retryLoadIfNeeded()
        }
    }

    fun setPlacement(placement: String?) { this.placement = placement }

    fun getPlacement(): String? = placement

    fun setTag(tag: String?) { this.tag = tag }

    fun getTag(): String? = tag

    fun isLoadInProgress(): Boolean = loadInProgress.get()

    fun getLastRewardTime(): Long = lastRewardTime

    fun getAdMobUnit(): String = adUnitId

    fun setCancelCallback(trigger: () -> Unit) { this.cancelCallback = trigger }

    private fun invokeCancelCallback() { cancelCallback?.invoke() }

    fun updateParams(fadsParamsUpdated: FAdsParams) {
        // Only stored here; applyPendingParams applies it at the start of the next loadAd.
        pendingParams = fadsParamsUpdated
        FAdsUtils.logIfDebug("rewarded setFadsParamsUpdated ok $fadsParamsUpdated")
    }

    fun setActivity(activity: Activity) { activityRef = WeakReference(activity) }

    fun getActivity(): Activity? = activityRef.get()

    private fun resetAfterProtection() {
        // Runs when the protection timer fires. It clears every show and retry flag so that loadAd
        // is no longer blocked. It also sets loadPending, so the ad still cached from that show
        // stops counting as loaded until startLoad sends a fresh request.
        FAdsUtils.logIfDebug("rewarded protection fired \u2014 resetting & reloading")
        setAdShowing(false)
        loadInProgress.set(false)
        readyForShow = true
        isAdShowing = false
        retryPending.set(false)
        setRealImpression(false)
        setLoadPending(true)
        retryLoadIfNeeded()
    }

    /**
     * Starts the reward protection timer while a rewarded ad is being shown.
     */
    fun checkRewardProtection() {
        // Either a confirmed impression or a show marked from outside is enough, but nothing
        // starts while readyForShow is true, which means no ad is on screen.
        val isRealImpression = isRealImpression() || isShowCalled()
        if (!isRealImpression || isReadyForShow()) {
            FAdsUtils.logIfDebug("reward protection skipped; realImpression=${isRealImpression()}, isShowCalled=${isShowCalled()}")
            return
        }
        // The timer's callback is resetAfterProtection, so a show that never reaches dismiss still
        // ends in a reload.
        protectionTimer.start("rewarded") { resetAfterProtection() }
    }

    /**
     * True only between onAdShowedFullScreenContent and dismiss, because both flags have to agree.
     */
    private fun isRealImpression(): Boolean = !isReadyForShow() && realImpression

    fun setAdShowing(adShowing: Boolean) { this.isAdShowing = adShowing }

    private fun setReadyForShow(readyForShow: Boolean) { this.readyForShow = readyForShow }

    fun isReadyForShow(): Boolean = readyForShow

    fun setLoadPending(loadPending: Boolean) { this.loadPending = loadPending }

    private fun isNotLoadPending(): Boolean = !loadPending

    fun setRealImpression(realImpression: Boolean) { this.realImpression = realImpression }

    private fun setRewardGranted(rewardGranted: Boolean) { this.isRewardGranted = rewardGranted }

    private fun isRewardGranted(): Boolean = isRewardGranted

    private fun setRewardFallbackSent(rewardFallbackSent: Boolean) { this.isRewardFallbackSent = rewardFallbackSent }

    private fun isRewardFallbackSent(): Boolean = isRewardFallbackSent
}
