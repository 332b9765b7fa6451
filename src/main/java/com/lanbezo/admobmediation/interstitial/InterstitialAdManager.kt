/*
 * Loads one AdMob interstitial at a time, shows it on request, and sends every load, show, click,
 * close, failure and paid-impression event to the listener, logs and reporting sink. A request is
 * built in loadAd, passed through the bid adapter, and sent by startLoad and loadInterstitial. The
 * result is stored in interstitialAd, and full-screen and paid-event callbacks are attached to it.
 * Failed loads and closed ads schedule a delayed reload through the retry policy on the
 * main-thread scope. A failed show reloads at once. The flags loadInProgress, backoffPending,
 * loaded, loading, isShowCalled and isProtectionActive gate these paths. A protection timer resets
 * them if no close callback arrives after a show.
 */
package com.lanbezo.admobmediation.interstitial

import android.app.Activity
import android.os.SystemClock
import android.text.TextUtils
import com.lanbezo.admobmediation.AdEventInfo
import com.lanbezo.admobmediation.AdFormat
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.AdsErrorEvent
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsConnectivity
import com.lanbezo.admobmediation.FAdsWaterfall
import com.lanbezo.admobmediation.ImpressionParamsBuilder
import com.lanbezo.admobmediation.PrecisionMapper
import com.lanbezo.admobmediation.ProtectionTimer
import com.lanbezo.admobmediation.RetryPolicy
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider
import com.lanbezo.admobmediation.reporting.ReportingSink
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import app.mediation.adapters.AdLoader
import app.mediation.adapters.BidMachineInterstitialAdapter
import e.AdNetworkExtras
import network.NetworkNameResolver
import usecase.BackgroundTimeTrackingUseCase
import usecase.AdjustEvents
import usecase.InterstitialReportingThresholdUseCase
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Loads and shows AdMob interstitials and reports their lifecycle events.
 */
class InterstitialAdManager(
    activity: Activity,
    private var params: FAdsParams,
    private var listener: FAdsAdmobMediationListener?,
    private val reporter: ReportingSink?,
    private val featureFlagProvider: FeatureFlagProvider,
    private val fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    private val fAdsInterstitialReportingThresholdUseCase: InterstitialReportingThresholdUseCase,
) {
    /**
     * Every delayed reload runs on the main thread. The SupervisorJob keeps one failing child from
     * cancelling the others, and destroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Held weakly, so this manager does not keep the activity alive. Every use reads it again and
     * handles null.
     */
    private val activityRef = WeakReference(activity)
    /**
     * Replaced only by applyPendingParams. Used for the load request and for the adUnit value in
     * every event map.
     */
    private var adUnit: String = params.adUnitInterstitial
    private var placement: String? = null
    private val adLoader: AdLoader = BidMachineInterstitialAdapter()
    private val protectionTimer = ProtectionTimer(activity)
    /**
     * Shared scratch map. It is refilled by each buildEventParamsWith call, and callers receive a
     * copy, so later events do not change maps already handed out.
     */
    private val eventParams: HashMap<String, String> = HashMap()

    /**
     * Single load slot. It is claimed by compare-and-set in loadAd and released on load success,
     * load failure, show, close, reset, or when no activity is available.
     */
    private val loadInProgress = AtomicBoolean(false)
    /**
     * Set while a back-off delay is pending, so that direct loadAd calls during the wait do
     * nothing.
     */
    private val backoffPending = AtomicBoolean(false)

    /**
     * Parameters queued by setFadsParamsUpdated. They take effect only at the start of the next
     * load that claims the slot.
     */
    private var pendingParams: FAdsParams? = null

    /**
     * Starts true and turns false only once the ad is on screen. startProtection needs it to be
     * false before it arms the timer.
     */
    @Volatile
    var isProtectionActive: Boolean = true
        private set

    private var interstitialAd: InterstitialAd? = null

    /**
     * Set true by onAdLoaded. Cleared by show, by the on-screen callback, by close, and by
     * scheduleLoad. isLoaded also requires loading to be false.
     */
    @Volatile
    private var loaded = false

    @Volatile
    var isShowCalled: Boolean = false
        private set

    @Volatile
    private var realImpression = false

    /**
     * Set true by onShowFailed, forceShowFailure and resetState, and set false by startLoad. While
     * it is true, isLoaded reports false even if an ad is cached.
     */
    @Volatile
    private var loading = false

    @Volatile
    private var active = false

    private var retryAllowed = true
    private var tag: String? = null

    /**
     * Supplies the back-off delay for reloads after a failure or a close. It is reset after a
     * successful load and rebuilt when pending params with a new ad unit are applied.
     */
    private var loadTimeout = RetryPolicy(15_000, params.interstitialDelays)

    private var cancelProtectionCallback: (() -> Unit)? = null

    private var lastCloseTime: Long = 0L

    val activity: Activity?
        get() = activityRef.get()

    private var creativeId: String? = ""
    private var networkName: String? = ""

    /**
     * active starts false, so a connected device passes true here and triggers setActive's delayed
     * first load. Passing false changes nothing.
     */
    init {
        setActive(FAdsConnectivity.isConnected())
    }

    /**
     * Used after a failed load. It clears the cached and shown state, and while the manager is
     * active it marks backoffPending for the length of the back-off delay so direct loadAd calls
     * in between do nothing. It then clears the flag and retries.
     */
    private fun scheduleLoad() {
        loaded = false
        loadInProgress.set(false)
        setShowCallFlag(false)
        setRealImpression(false)
        protectionTimer.stop("interstitial")
        if (active) {
            backoffPending.set(true)
            scope.launch {
                delay(loadTimeout.nextDelay())
                backoffPending.set(false)
                loadAd()
            }
        }
    }

    /**
     * Callbacks must be attached right after a load, before show. An ad with no callback would
     * never update these flags or trigger the reload after close.
     */
    private fun attachFullScreenCallback() {
        val currentAd = interstitialAd ?: return
        currentAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Click events carry network, placement, tag and creative id. The client copy adds
                // a fresh EVENT_ID per click, plus USER_ID when one is set.
                val baseParams = buildEventParamsWith { putClickFields(it) }

                fAdsBackgroundTimeTrackingUseCase.logEvent("ad_interstitial_click", baseParams)

                val clientParams = HashMap(baseParams).apply {
                    put("EVENT_ID", UUID.randomUUID().toString())
                    putIfNotBlank("USER_ID", params.userId)
                }

                FAdsUtils.logWithParams("interstitial clicked", clientParams)

                listener?.FAdsEventImmediately("ad_interstitial_click", clientParams, EventPriority.IMPORTANT.value)
                listener?.FAdsEventImmediatelyAdjust(
                    AdjustEvents.adjustEventName("ad_interstitial_click"),
                    clientParams,
                    EventPriority.IMPORTANT.value
                )
            }

            override fun onAdDismissedFullScreenContent() {
                // The shown ad cannot be reused, so it is dropped first. Because of this,
                // putDismissFields adds only the network name.
                interstitialAd = null

                isShowCalled = false
                isProtectionActive = true
                setRealImpression(false)
                // Uses the monotonic elapsed-since-boot clock, so wall-clock changes do not affect
                // the close time read through getLastCloseTime.
                lastCloseTime = SystemClock.elapsedRealtime()

                val closeParams = buildEventParamsWith { putDismissFields(it) }

                FAdsUtils.logWithParams("interstitial closed", closeParams)
                listener?.FAdsEvent("ad_interstitial_close", closeParams, EventPriority.IMPORTANT.value)

                loaded = false
                loadInProgress.set(false)
                protectionTimer.stop("interstitial")

                if (active) {
                    backoffPending.set(true)

                    // Reload after the back-off delay once the ad is closed
                    scope.launch {
                        delay(loadTimeout.nextDelay())
                        backoffPending.set(false)
                        loadAd()
                    }
                }
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Reads the ad's own unit before onShowFailed sets interstitialAd to null. If this
                // order were reversed, the fallback adUnit would always be reported.
                val originalAdUnit = interstitialAd?.adUnitId ?: adUnit
                onShowFailed(originalAdUnit, networkName, creativeId, adError)
                // No ad came up, so the fullscreen that show started ends here.
                listener?.FAdsEndedFullscreen()
            }

            override fun onAdImpression() {
                FAdsUtils.logIfDebug("interstitial impression callback")
            }

            override fun onAdShowedFullScreenContent() {
                // Turning protection off here arms startProtection, since a real impression now
                // counts as pending. loaded is cleared because the shown ad is consumed.
                isProtectionActive = false
                setRealImpression(true)
                lastCloseTime = SystemClock.elapsedRealtime()
                FAdsUtils.logIfDebug("interstitial shown")

                loaded = false
                loadInProgress.set(false)

                // Lets the owner stop its own protection once the ad is actually on screen. The
                // same callback runs after a failed show.
                cancelProtectionCallback?.let {
                    FAdsUtils.logIfDebug("interstitial cancelProtection after show")
                    it()
                }
            }
        }
    }

    private fun attachPaidEventListener() {
        interstitialAd?.let { ad ->
            ad.setOnPaidEventListener { adValue: AdValue ->
                onPaidEvent(adValue)
            }
        }
    }

    /**
     * Returns at once when the manager is inactive, so scheduled reloads that fire after
     * setActive(false) are dropped.
     */
    private fun loadAd() {
        if (!active) return

        // While backoffPending is set by a pending back-off delay, the request is skipped and only
        // the state is logged. Otherwise the compare-and-set claims the single load slot, so two
        // callers cannot both start a request.
        if (!backoffPending.get() && loadInProgress.compareAndSet(false, true)) {
            // Pending params are applied only inside the claimed slot, so the ad unit cannot
            // change partway through a request.
            applyPendingParams()

            if (isLoaded()) return

            // A new load ends any running protection timer, so its resetState cannot start a
            // second load on top of this one.
            protectionTimer.stop("interstitial")

            val act = activityRef.get()
            val builder = AdRequest.Builder()

            AdNetworkExtras.commonExtras()?.let { extras ->
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            act?.let {
                AdNetworkExtras.activityExtras(it)?.let { extras ->
                    // One bundle per adapter: the global extras go into this one, not replaced by it.
                    AdNetworkExtras.commonExtras()?.let { common -> extras.putAll(common) }
                    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                }
            }

            // Applied last, after both extras bundles have been added to the builder.
            AdNetworkExtras.applyExtras(featureFlagProvider, params, builder)

            if (act != null) {
                // The request is sent from the callback given to loadBid. startLoad re-checks
                // isLoaded before requesting.
                adLoader.loadBid(params, builder, act) { adRequestBuilder ->
                    startLoad(adRequestBuilder.build())
                }
            } else {
                FAdsUtils.logIfDebug("interstitial not started, protection: activity is null")
                // With no activity nothing can be requested, so the slot is released for a later
                // call.
                loadInProgress.set(false)
            }
        } else {
            // eventParams still holds whatever the last built event put there, so this log shows
            // that event's fields.
            FAdsUtils.logWithParams("interstitial loading in process", eventParams)
            FAdsUtils.logIfDebug(
                "interstitial state, isInterstitialStartLoad: " +
                        loadInProgress.get() + ", isShowCalled: " + isShowCalled
            )
        }
    }

    fun getPlacement(): String? = placement

    fun getLastCloseTime(): Long = lastCloseTime

    /**
     * Both flags matter. For example, loaded=true with loading=true (after onShowFailed) reports
     * false until startLoad clears loading.
     */
    fun isLoaded(): Boolean = loaded && !loading

    /**
     * The show and fullscreen-started events fire before the ad is checked. If no ad is cached,
     * the call becomes a new load request instead of a show.
     */
    fun show() {
        val showParams = buildEventParamsWith { putShowFields(it) }

        FAdsUtils.logWithParams("interstitial show called", showParams)
        listener?.FAdsEvent("ad_interstitial_show", showParams, EventPriority.DEFAULT.value)
        listener?.FAdsStartedFullscreen()
        // Cleared before showing so that isLoaded reports false while the ad is on screen.
        loaded = false

        interstitialAd?.let {
            activity?.let { act ->
                it.show(act)
            } ?: FAdsUtils.logIfDebug("interstitial is not shown, reason: activity = null")
        } ?: loadAd()
    }

    /**
     * Reports a show failure without any ad involved. With the test feature flag on, the network
     * name reported is the fixed test name instead of the loaded network.
     */
    fun forceShowFailure() {
        val failTestName = if (featureFlagProvider.isEnabled(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            "TestFailToShow"
        } else {
            null
        }
        // Leaves loading true, so isLoaded stays false until the next startLoad runs.
        setLoading(true)
        setShowCallFlag(false)
        reportShowFailure(failTestName, AdsErrorEvent(AdsErrorEvent.AdsEventType.AD_FAIL_TO_SHOW_INTER).toLoadAdError())
    }

    fun getAdUnit(): String = adUnit

    fun getTag(): String? = tag

    fun getCreativeId(): String? = creativeId

    fun setRealImpression(realImpression: Boolean) {
        this.realImpression = realImpression
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun setPlacement(placement: String?) {
        this.placement = placement
    }

    /**
     * Marked inactive before the scope is cancelled, so a reload already past its delay returns
     * early. After this the scope accepts no new work, and the manager cannot be reused.
     */
    fun destroy() {
        adLoader.cleanup()
        setActive(false)
        protectionTimer.stop("interstitial")
        interstitialAd = null
        scope.cancel()
        activityRef.clear()
    }

    /**
     * Arms the timer only while an ad has reached the screen (protection off) and either a real
     * impression or a show call is pending. When the timer fires, resetState runs.
     */
    fun startProtection() {
        if ((isRealImpressionPending() || isShowCalled) && !isProtectionActive) {
            protectionTimer.start("interstitial") { resetState() }
        } else {
            FAdsUtils.logIfDebug("inter protection skipped; realImpression=${isRealImpressionPending()}, isShowCalled=$isShowCalled")
        }
    }

    fun setTag(tag: String?) {
        this.tag = tag
    }

    /**
     * Only stored here. It takes effect on the next loadAd that claims the slot, and only if it
     * carries a non-empty interstitial ad unit.
     */
    fun setFadsParamsUpdated(fadsParamsUpdated: FAdsParams) {
        pendingParams = fadsParamsUpdated
        FAdsUtils.logIfDebug("interstitial setFadsParamsUpdated ok $fadsParamsUpdated")
    }

    fun setShowCallFlag(isShowCalled: Boolean) {
        this.isShowCalled = isShowCalled
    }

    fun setListener(listener: FAdsAdmobMediationListener?) {
        this.listener = listener
    }

    fun setCancelProtectionCallback(trigger: () -> Unit) {
        cancelProtectionCallback = trigger
    }

    /**
     * Params with a null or empty ad unit are ignored and stay pending, so they are checked again
     * on every later load.
     */
    private fun applyPendingParams() {
        pendingParams?.takeIf { it.adUnitInterstitial.isNullOrEmpty().not() }?.let {
            adUnit = it.adUnitInterstitial
            params = it
            pendingParams = null

            // Built from the new params' delays. It replaces the old policy and any back-off
            // progress it had.
            loadTimeout = RetryPolicy(15_000, it.interstitialDelays)
            FAdsUtils.logIfDebug("interstitial updated fAdsParams ok: $params")
            FAdsUtils.logIfDebug("interstitial a new adUnitInterstitial: ${params.adUnitInterstitial}")
        }
    }

    /**
     * Runs from the loadBid callback. The ad may have been loaded since loadAd started, so the
     * check is repeated here.
     */
    private fun startLoad(adRequest: AdRequest) {
        if (isLoaded()) return

        val loadParams = buildEventParamsWith()
        FAdsUtils.logWithParams("interstitial load called", loadParams)
        listener?.FAdsEvent("ad_interstitial_request", loadParams, EventPriority.IMPORTANT.value)

        // If the activity is gone, no request is sent, but the request event above has already
        // been sent.
        activity?.let { act ->
            FAdsWaterfall.setInterstitialTimeWaterfall()
            loadInterstitial(adRequest, act)
        }

        // Cleared after the request is started, ending the not-loaded state set by
        // setLoading(true).
        loading = false
    }

    private fun loadInterstitial(adRequest: AdRequest, act: Activity) {
        InterstitialAd.load(act, adUnit, adRequest, object : InterstitialAdLoadCallback() {
            // Callbacks are attached and networkName and creativeId are set before the event map
            // is built, because putLoadedFields reads those fields.
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                this@InterstitialAdManager.interstitialAd = interstitialAd
                attachFullScreenCallback()
                attachPaidEventListener()

                networkName = getMediationAdapterClassNameOf(interstitialAd)
                creativeId = getResponseId(interstitialAd)

                val cachedParams = buildEventParamsWith { putLoadedFields(interstitialAd, it) }

                FAdsWaterfall.setUpLatency(
                    listener,
                    interstitialAd.responseInfo,
                    FAdsWaterfall.getInterstitialLatencyWaterfall(),
                    cachedParams
                )
                FAdsWaterfall.calculateInterstitialTimeWaterfall(act, true, null)
                FAdsUtils.logWithParams("interstitial loaded", cachedParams)
                FAdsWaterfall.printWaterfallInfo(interstitialAd.responseInfo)
                listener?.FAdsEvent("ad_interstitial_cached", cachedParams, EventPriority.DEFAULT.value)

                // The ad is ready and the slot is free. The retry policy is reset, so the next
                // back-off starts from its first delay.
                loaded = true
                loadInProgress.set(false)
                if (retryAllowed) retryAllowed = false
                loadTimeout.reset()
            }

            override fun onAdFailedToLoad(e: LoadAdError) {
                // creativeId is taken from the error's response info, and is empty when there is
                // none, so the failed event carries only a creative id that exists.
                interstitialAd = null

                creativeId = getErrorResponseId(e)

                val cachedParams = buildEventParamsWith { putLoadFailFields(e, it) }

                FAdsWaterfall.setUpLatency(
                    listener,
                    null,
                    FAdsWaterfall.getInterstitialLatencyWaterfall(),
                    cachedParams
                )
                FAdsWaterfall.calculateInterstitialTimeWaterfall(act, false, e.message)
                FAdsUtils.logWithParams("interstitial failed to load", cachedParams)
                FAdsWaterfall.printWaterfallInfo(e.responseInfo)

                loadInProgress.set(false)
                listener?.FAdsEvent("ad_interstitial_failed", cachedParams, EventPriority.DEFAULT.value)
                // scheduleLoad also clears the cached and shown flags. It queues a delayed retry
                // only while the manager is active.
                scheduleLoad()

                if (retryAllowed) retryAllowed = false
            }
        })
    }

    /**
     * The formatted revenue string from sendImpressionData feeds the reporting threshold, the
     * impression events and the reporting sink, so all of them report the same value.
     */
    private fun onPaidEvent(adValue: AdValue) {
        val formattedValue = FAdsUtils.sendImpressionData(listener, adValue, adUnit, networkName)
        fAdsInterstitialReportingThresholdUseCase.update(formattedValue)
        fireImpression(formattedValue, adValue)
    }

    private fun fireImpression(formattedValue: String, adValue: AdValue?) {
        // When adValue is null, the fixed fallback value is mapped instead of a precision type,
        // and the currency becomes empty.
        val precisionName = PrecisionMapper.precisionName(adValue?.precisionType ?: 4)
        val currencyCode = adValue?.currencyCode ?: ""

        val impressionParams = buildEventParamsWith { putImpressionFields(it, formattedValue, precisionName) }

        FAdsUtils.logWithParams("interstitial fillImpressionEvent", impressionParams)

        AdjustEvents.sendImpression(
            listener,
            featureFlagProvider,
            "ad_interstitial_impression",
            impressionParams,
            EventPriority.DEBUG.value,
            params
        )

        listener?.FAdsEvent("ad_interstitial_impression", impressionParams, EventPriority.DEBUG.value)

        val adInfo = AdEventInfo(
            adUnit,
            networkName,
            AdFormat.INTER,
            formattedValue,
            precisionName,
            currencyCode,
        )
        // The sink receives the same formatted value plus parameters built from ad unit, network,
        // format, precision and currency.
        reporter?.report(formattedValue, ImpressionParamsBuilder.buildImpressionParams(adInfo))
    }

    private fun reportFailToPlay(adUnitId: String, networkName: String?, creativeId: String?, adError: AdError) {
        val failToPlayParams = buildEventParamsWith { putFailToPlayFields(adError, adUnitId, creativeId, networkName, it) }
        listener?.FAdsEvent("ad_interstitial_failtoplay", failToPlayParams, EventPriority.DEFAULT.value)
    }

    /**
     * Uses the creative id and network name passed in, not the fields, so callers can report
     * values captured before the ad was dropped.
     */
    private fun putFailToPlayFields(
        adError: AdError,
        adUnitId: String,
        creativeId: String?,
        networkName: String?,
        p: MutableMap<String, String>,
    ) {
        // The message is cut by truncateTo100 before it is stored.
        val message = FAdsUtils.truncateTo100(adError.message)
        p["error"] = message
        p["error_code"] = adError.code.toString()
        p["adUnit"] = adUnitId
        p.putIfNotBlank("creative_id", creativeId)

        val name = NetworkNameResolver.resolve(networkName)
        p["network"] = name
    }

    private fun reportShowFailure(failTestName: String?, adError: AdError) {
        // An empty or null test name falls back to the loaded network name, or to "" if there is
        // none. The non-null assertion is reached only when the name is non-empty.
        val name = if (TextUtils.isEmpty(failTestName)) networkName ?: "" else failTestName!!
        val failToShowParams = buildEventParamsWith { putShowFailureFields(adError, name, it) }
        listener?.FAdsEvent("ad_interstitial_failtoshow", failToShowParams, EventPriority.IMPORTANT.value)
        listener?.FAdsEndedFullscreen()
    }

    private fun putShowFailureFields(adError: AdError, name: String, p: MutableMap<String, String>) {
        val message = FAdsUtils.truncateTo100(adError.message)
        p["error"] = message
        p["error_code"] = adError.code.toString()
        p["network"] = NetworkNameResolver.resolve(name)
        // Unlike the fail-to-play event, this uses the creativeId field from the latest load or
        // load failure.
        p.putIfNotBlank("creative_id", creativeId)
    }


    /**
     * Public entry for show failures. It drops the ad, leaves isLoaded false via loading, reports
     * fail-to-play, runs the protection-cancel callback, and then requests a new ad at once
     * without a back-off delay.
     */
    fun onShowFailed(adUnitId: String, networkName: String?, creativeId: String?, adError: AdError) {
        interstitialAd = null

        FAdsUtils.logIfDebug("interstitial onAdFailedToShowFullScreenContent: $adError")
        setLoading(true)
        setShowCallFlag(false)

        reportFailToPlay(adUnitId, networkName, creativeId, adError)

        cancelProtectionCallback?.let {
            FAdsUtils.logIfDebug("interstitial onInterstitialAdFailToPlay: cancelProtection")
            it()
        }

        loadAd()
    }


    /**
     * Runs when the protection timer fires. It restores the same flags a close would, clears any
     * pending back-off, and forces a load, so the manager can serve again even though no close
     * callback arrived.
     */
    private fun resetState() {
        FAdsUtils.logIfDebug("inter stopTimer enableProtectionInCaseClosedStateNotReceived")
        setShowCallFlag(false)
        loadInProgress.set(false)
        isProtectionActive = true
        isShowCalled = false
        backoffPending.set(false)

        setRealImpression(false)
        setLoading(true)
        loadAd()
    }

    /**
     * True only between onAdShowedFullScreenContent and a close or reset, when protection is off
     * and an impression was marked.
     */
    private fun isRealImpressionPending(): Boolean =
        !isProtectionActive && realImpression

    /**
     * A load is scheduled only on a change from inactive to active with no load in progress. For
     * example, false to true launches a check after 1000 ms, while true to true or any change to
     * false only logs.
     */
    fun setActive(active: Boolean) {
        val wasActive = this.active
        this.active = active

        if (wasActive != active && active && !loadInProgress.get()) {
            FAdsUtils.logIfDebug("interstitial setActive: true")

            scope.launch {
                delay(1_000L)

                // The state is checked again after the delay, because a load or show may have
                // started while waiting.
                if (!isLoaded() && !isShowCalled) {
                    loadAd()
                } else {
                    FAdsUtils.logIfDebug(
                        "interstitial postDelayed setActive skip; isLoad=${isLoaded()}, isQueueRewardStatesBroken=$loading, isShowCalled=$isShowCalled"
                    )
                }
            }

        } else {
            FAdsUtils.logIfDebug("interstitial setActive noop; isInterstitialStartLoad=${loadInProgress.get()}, active=$active")
        }
    }

    private val placementKey get() = "placement"
    private val tagKey get() = "tag"
    private val creativeKey get() = "creative_id"
    private val networkKey get() = "network"

    /**
     * Each of these helpers returns "" instead of null, so putIfNotBlank drops the field from
     * event maps.
     */
    private fun getResponseId(interstitialAd: InterstitialAd?): String =
        interstitialAd?.responseInfo?.responseId ?: ""

    private fun getMediationAdapterClassNameOf(interstitialAd: InterstitialAd): String =
        interstitialAd.responseInfo?.mediationAdapterClassName ?: ""

    private fun getErrorResponseId(e: LoadAdError): String =
        e.responseInfo?.responseId ?: ""

    private fun getSourceName(interstitialAd: InterstitialAd): String =
        extractAdapterField(interstitialAd) { it.adSourceName }

    private fun getAdSourceInstanceNameOf(interstitialAd: InterstitialAd): String =
        extractAdapterField(interstitialAd) { it.adSourceInstanceName }

    private fun getAdSourceInstanceIdOf(interstitialAd: InterstitialAd): String =
        extractAdapterField(interstitialAd) { it.adSourceInstanceId }

    private fun getAdSourceIdOf(interstitialAd: InterstitialAd): String =
        extractAdapterField(interstitialAd) { it.adSourceId }

    /**
     * The selector reads one field of the adapter that served the ad. If there is no response
     * info, no loaded adapter, or a null field, the result is "". For example, a null adSourceId
     * becomes "".
     */
    private fun <T> extractAdapterField(
        interstitialAd: InterstitialAd,
        selector: (AdapterResponseInfo) -> T?
    ): String =
        interstitialAd.responseInfo?.loadedAdapterResponseInfo
            ?.let(selector)
            ?.toString()
            ?: ""

    /**
     * The connection and adUnit keys are always written before the block runs, so a block can
     * overwrite them. An activity that is gone gives connection "unknown".
     */
    private fun buildEventParamsWith(
        block: (MutableMap<String, String>) -> Unit = {}
    ): HashMap<String, String> {
        eventParams.clear()

        val act = activityRef.get()
        val connection = act?.let { FAdsConnectivity.getConnectionName(it, false) } ?: "unknown"

        eventParams["connection"] = connection
        eventParams["adUnit"] = adUnit

        FAdsUtils.addMediation(eventParams)

        block(eventParams)

        return HashMap(eventParams)
    }

    /**
     * Null, empty or whitespace-only values are skipped and any existing entry stays. Because the
     * map is cleared on every build, no stale value carries over.
     */
    private fun MutableMap<String, String>.putIfNotBlank(key: String, value: String?) {
        if (!value.isNullOrBlank()) {
            this[key] = value
        }
    }

    private fun putClickFields(p: MutableMap<String, String>) {
        p[networkKey] = NetworkNameResolver.resolve(networkName)
        p[placementKey] = placement ?: ""
        p[tagKey] = tag ?: ""
        p.putIfNotBlank(creativeKey, creativeId)
    }

    private fun putDismissFields(p: MutableMap<String, String>) {
        p[networkKey] = NetworkNameResolver.resolve(networkName)
    }

    private fun putShowFields(p: MutableMap<String, String>) {
        p[networkKey] = NetworkNameResolver.resolve(networkName)
        p[placementKey] = placement ?: ""
        p[tagKey] = tag ?: ""
        p.putIfNotBlank(creativeKey, creativeId)
    }

    /**
     * Ad source fields are added only while interstitialAd is still held. After a close or a
     * failed show they are left out.
     */
    private fun putImpressionFields(p: MutableMap<String, String>, revenue: String, precision: String?) {
        p[networkKey] = NetworkNameResolver.resolve(networkName)
        p[placementKey] = placement ?: ""
        p[tagKey] = tag ?: ""
        p.putIfNotBlank("revenue", revenue)
        p.putIfNotBlank("precision", precision)
        p.putIfNotBlank(creativeKey, creativeId)
        interstitialAd?.let { ad ->
            p.putIfNotBlank("ad_source_name", getSourceName(ad))
            p.putIfNotBlank("ad_source_id", getAdSourceIdOf(ad))
            p.putIfNotBlank("ad_source_instance_name", getAdSourceInstanceNameOf(ad))
            p.putIfNotBlank("ad_source_instance_id", getAdSourceInstanceIdOf(ad))
        }
    }

    private fun putLoadedFields(ad: InterstitialAd, p: MutableMap<String, String>) {
        p[networkKey] = NetworkNameResolver.resolve(networkName)
        p.putIfNotBlank(creativeKey, creativeId)
        p.putIfNotBlank("ad_source_name", getSourceName(ad))
        p.putIfNotBlank("ad_source_id", getAdSourceIdOf(ad))
        p.putIfNotBlank("ad_source_instance_name", getAdSourceInstanceNameOf(ad))
        p.putIfNotBlank("ad_source_instance_id", getAdSourceInstanceIdOf(ad))
    }

    /**
     * creativeId here is the one taken from the load error just before this map is built.
     */
    private fun putLoadFailFields(e: LoadAdError, p: MutableMap<String, String>) {
        p["error"] = FAdsUtils.truncateTo100(e.message)
        p["error_code"] = e.code.toString()
        p.putIfNotBlank(creativeKey, creativeId)
    }
}
