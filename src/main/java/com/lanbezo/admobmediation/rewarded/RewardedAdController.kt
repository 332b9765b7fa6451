/*
 * Drives one AdMob rewarded ad unit through the Google Mobile Ads preloader: loadAd builds an
 * AdRequest with network extras and starts RewardedAdPreloader, and showAd polls a buffered ad,
 * attaches its callbacks and shows it with this controller as the reward listener. Each lifecycle
 * step is turned into a param map by buildEventMap and sent to the listener, with impressions also
 * going to the reporter and Adjust. Volatile flags and the loadStarted latch are shared by these
 * callbacks and decide when a reload may start. setActive(true) must come before loadAd does
 * anything, scheduleProtection arms a reset-and-reload timer, and destroy tears it all down.
 */
package com.lanbezo.admobmediation.rewarded

import android.app.Activity
import android.os.SystemClock
import com.lanbezo.admobmediation.AdEventInfo
import com.lanbezo.admobmediation.AdFormat
import com.lanbezo.admobmediation.AdsErrorEvent
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsConnectivity
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.admobmediation.ImpressionParamsBuilder
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.PrecisionMapper
import com.lanbezo.admobmediation.ProtectionTimer
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsWaterfall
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
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdPreloader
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
 * Implements OnUserEarnedRewardListener so showAd can pass itself to RewardedAd.show; the activity
 * is held only weakly, except by protectionTimer, which is built with it.
 */
class RewardedAdController(
    activity: Activity,
    private val adParams: FAdsParams,
    private val listener: FAdsAdmobMediationListener?,
    private val reporter: ReportingSink?,
    private val featureFlags: FeatureFlagProvider,
    private val backgroundTracker: BackgroundTimeTrackingUseCase
) : OnUserEarnedRewardListener {

    /**
     * Ad taken from the preloader by the last showAd; null before any show, after a dismiss, after
     * a show failure, and when pollAd returned nothing.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Used only for the delayed load in setActive; SupervisorJob keeps one failed child from
     * cancelling the scope, and destroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var activityRef = WeakReference(activity)
    private val protectionTimer = ProtectionTimer(activity)
    /**
     * Claimed by compareAndSet in loadAd so only one preload starts per cycle; only the protection
     * callback and destroy reset it.
     */
    private val loadStarted = AtomicBoolean(false)

    /**
     * Starts true, turns false when the ad is shown and true again on dismiss or a protection
     * reset; isActive() returns this value, not the active flag.
     */
    @Volatile
    private var adAvailable = true
    private val adUnitId: String = adParams.adUnitRewarded

    // Flags
    @Volatile
    private var active = false

    /**
     * While true, loadAd and the delayed load in setActive refuse to start a preload; within this
     * class it is only ever cleared, never set true.
     */
    @Volatile
    private var showCalled = false

    /**
     * True from onAdShowedFullScreenContent until dismiss or a show failure; shouldProtect depends
     * on it.
     */
    @Volatile
    private var showRequested = false

    /**
     * elapsedRealtime of the latest show, dismiss or reward callback, exposed as lastRewardTime;
     * stays 0 until one of these happens.
     */
    private var rewardTimestamp = 0L

    /**
     * Revenue string from the latest paid event, cleared in showAd; added to reward and fallback
     * events only when not blank.
     */
    private var revenueValue: String? = null

    /**
     * Set by showAd and copied into click, reward, impression and fallback events, as an empty
     * string when null.
     */
    var placement: String? = null

    var tag: String? = null

    /**
     * Set by sendRewardFallback; onUserEarnedReward then skips its event and reward for the rest
     * of this show, so the user is not rewarded twice. resetState clears it per show.
     */
    @Volatile
    private var fallbackRewardSent = false

    /**
     * Set by a real reward; sendRewardFallback does nothing while it is true.
     */
    @Volatile
    private var rewardEarned = false
    /**
     * Hook from setResetTrigger, invoked when the ad shows and when a show fails.
     */
    private var resetTrigger: (() -> Unit)? = null

    /** Current activity (may be null if GC’d). */
    val activity: Activity? get() = activityRef.get()

    /**
     * Mediation adapter class name and response id of the polled ad, captured in showAd; both
     * empty when no ad was polled. NetworkNameResolver maps the raw adapter name for events.
     */
    private var networkName: String = ""
    private var responseId: String = ""

    /**
     * Scratch map reused by every buildEventMap call; it is cleared and refilled each time, so
     * callers get and keep a copy instead.
     */
    private val eventParams = HashMap<String, String>()

    val lastRewardTime: Long
        get() = rewardTimestamp

    /**
     * Sets the callback on the ad polled by the current showAd; when rewardedAd is null the safe
     * call does nothing.
     */
    private fun attachFullScreenCallback() {
        rewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {

            // Only logs; the impression events are sent from the paid-event listener instead.
            override fun onAdImpression() {
                FAdsUtils.logIfDebug("[Rewarded AdMobPreloading] impression callback")
            }

            // adAvailable false plus showRequested true makes shouldProtect true, which is what
            // lets scheduleProtection arm its timer.
            override fun onAdShowedFullScreenContent() {
                resetTrigger?.invoke()
                adAvailable = false
                showRequested = true
                rewardTimestamp = SystemClock.elapsedRealtime()
                FAdsUtils.logIfDebug("[Rewarded AdMobPreloading] show")
            }

            override fun onAdDismissedFullScreenContent() {
                // The shown ad is single-use, so the next showAd must poll a fresh one. Cancelling
                // the protectionTimer keeps a normal close from triggering the reset-and-reload path.
                rewardedAd = null
                showCalled = false
                adAvailable = true
                showRequested = false
                // The dismiss time overwrites the show time, so lastRewardTime then reports the
                // close.
                rewardTimestamp = SystemClock.elapsedRealtime()
                val map = buildEventMap(::buildDismissEvent)
                FAdsUtils.logWithParams("[Rewarded AdMobPreloading] closed", map)
                listener?.FAdsEvent(
                    "ad_rewarded_close",
                    map,
                    EventPriority.IMPORTANT.value
                )
                protectionTimer.stop("rewarded")
            }

            // Uses the ad's own unit id when the ad is still held, else the configured one.
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                onShowFailed(
                    rewardedAd?.adUnitId ?: adUnitId,
                    networkName,
                    responseId,
                    adError
                )
                // No ad came up, so the fullscreen that the show started ends here.
                listener?.FAdsEndedFullscreen()
            }

            // The click is logged to backgroundTracker with the plain map; a copy then gains a
            // random EVENT_ID and, when not blank, USER_ID before going to the listener and to
            // Adjust under the mapped event name.
            override fun onAdClicked() {
                val map = buildEventMap(::buildClickEvent)
                backgroundTracker.logEvent("ad_rewarded_click", map)

                // A copy, so EVENT_ID and USER_ID stay out of the map already given to
                // backgroundTracker.
                val extraParams = HashMap(map)
                extraParams["EVENT_ID"] = UUID.randomUUID().toString()
                extraParams.putIfNotBlank(
                    "USER_ID",
                    adParams.userId
                )

                FAdsUtils.logWithParams("[Rewarded AdMobPreloading] clicked", extraParams)

                listener?.FAdsEventImmediately(
                    "ad_rewarded_click",
                    extraParams,
                    EventPriority.IMPORTANT.value
                )

                listener?.FAdsEventImmediatelyAdjust(
                    AdjustEvents.adjustEventName("ad_rewarded_click"),
                    extraParams,
                    EventPriority.IMPORTANT.value
                )
            }

            private fun buildClickEvent(map: MutableMap<String, String>) {
                map["network"] = NetworkNameResolver.resolve(networkName)
                map["placement"] = placement ?: ""
                map["tag"] = tag ?: ""
                map.putIfNotBlank("creative_id", responseId)
            }

            private fun buildDismissEvent(map: MutableMap<String, String>) {
                map["network"] = NetworkNameResolver.resolve(networkName)
            }
        }
    }

    /**
     * Each paid event stores the revenue string returned by sendImpressionData, which later reward
     * and fallback events reuse, then sends the impression events.
     */
    private fun attachPaidEventListener() {
        rewardedAd?.setOnPaidEventListener { adValue ->
            revenueValue = FAdsUtils.sendImpressionData(
                listener,
                adValue,
                adUnitId,
                networkName
            )
            handleImpression(revenueValue, adValue)
        }
    }

    /**
     * Called at the start of each showAd, so the reward and fallback dedupe applies per show.
     */
    private fun resetState() {
        fallbackRewardSent = false
        rewardEarned = false
    }

    fun isActive(): Boolean = adAvailable

    /**
     * Asks the preloader whether an ad is buffered for this unit; independent of whether
     * rewardedAd is held.
     */
    fun isAdAvailable() = RewardedAdPreloader.isAdAvailable(adUnitId)

    fun isLoadStarted() = loadStarted.get()

    fun isShowCalled() = showCalled

    /**
     * The timestamp updates in every case, but once a fallback reward went out the event and
     * FAdsShouldReward are skipped; otherwise rewardEarned is set so a later failure sends no
     * fallback.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        rewardTimestamp = SystemClock.elapsedRealtime()
        if (!fallbackRewardSent) {
            rewardEarned = true
            val map = buildEventMap { params ->
                params["network"] = NetworkNameResolver.resolve(networkName)
                params["placement"] = placement ?: ""
                params["tag"] = tag ?: ""
                // Revenue is present only if a paid event arrived before the reward.
                params.putIfNotBlank("revenue", revenueValue)
            }
            FAdsUtils.logWithParams("[Rewarded AdMobPreloading] completed", map)
            listener?.FAdsEvent(
                "ad_rewarded_shouldreward",
                map,
                EventPriority.IMPORTANT.value
            )
            listener?.FAdsShouldReward()
        }
    }

    /**
     * Does nothing until setActive(true). The && chain short-circuits, so loadStarted is claimed
     * only when the preloader has no ad buffered and no show is in progress. Once claimed it stays
     * true; only the protection reset and destroy clear it, so later calls just log the current
     * state.
     */
    fun loadAd() {
        // A controller never activated, or deactivated by destroy, never requests ads.
        if (!active) return

        if (!isAdAvailable() && !isShowCalled() && loadStarted.compareAndSet(false, true)) {
            // A pending protection run would destroy all preloaders and reload, so it is stopped
            // before this preload starts.
            protectionTimer.stop("rewarded")

            // Null once the activity is collected; then only the common extras go into the
            // request.
            val act = activityRef.get()
            val builder = AdRequest.Builder()

            // Add network extras bundle
            AdNetworkExtras.commonExtras()?.let { bundle ->
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
            }

            // Add activity-specific bundle; it also carries the network extras, since a second
            // bundle for the same adapter replaces the first
            if (act != null) {
                AdNetworkExtras.activityExtras(act)?.let { bundle ->
                    AdNetworkExtras.commonExtras()?.let { bundle.putAll(it) }
                    builder.addNetworkExtrasBundle(
                        AdMobAdapter::class.java,
                        bundle
                    )
                }
            }

            // Add features bundle
            AdNetworkExtras.applyExtras(featureFlags, adParams, builder)

            val adRequest = builder.build()
            startPreload(adRequest)
        } else {
            // Reached when an ad is already buffered, a show is in progress or loadStarted was
            // already claimed; it logs eventParams as last filled by buildEventMap.
            FAdsUtils.logWithParams(
                "[Rewarded AdMobPreloading] loading in process",
                eventParams
            )
            FAdsUtils.logIfDebug(
                "[Rewarded AdMobPreloading] state, isRewardedStartLoad: ${loadStarted.get()}, isShowCalled: ${isShowCalled()}"
            )
        }
    }

    /**
     * Reports a simulated fail-to-show.
     */
    fun simulateFailToShow() {
        // Clears showCalled so loads can resume, then reports a fail-to-show whose network is
        // "TestFailToShow" when the test flag is on, otherwise the polled ad's network.
        setShowCalled(false)
        val errorEvent = AdsErrorEvent(AdsErrorEvent.AdsEventType.AD_FAIL_TO_SHOW_REWARD)
        val error = errorEvent.toLoadAdError()
        reportShowFailure(
            if (featureFlags.isEnabled(AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) "TestFailToShow" else null,
            error
        )
    }

    private fun invokeResetTrigger() {
        resetTrigger?.invoke()
    }

    /**
     * needPreload holds only on a false-to-true change while no load is claimed; calling
     * setActive(true) twice schedules one delayed load, and setActive(false) never loads.
     */
    fun setActive(value: Boolean) {
        val needPreload = (active != value) && value && !loadStarted.get()
        active = value
        if (needPreload) {
            FAdsUtils.logIfDebug("[Rewarded AdMobPreloading] setActive: $value")
            scope.launch {
                // The check is repeated after the delay because a show or load may have happened
                // meanwhile; loadAd also checks active, so a setActive(false) in the gap stops it.
                delay(1_000L)
                if (!isAdAvailable() && !isShowCalled()) {
                    loadAd()
                } else {
                    FAdsUtils.logIfDebug(
                        "[Rewarded AdMobPreloading] postDelayed setActive skip; " +
                            "isRewardedLoaded=${isAdAvailable()}, isShowCalled=${isShowCalled()}"
                    )
                }
            }
        } else {
            FAdsUtils.logIfDebug(
                "[Rewarded AdMobPreloading] setActive noop; isRewardedStartLoad=${loadStarted.get()}, " +
                    "active=$value"
            )
        }
    }

    /**
     * The guard parses as (!shouldProtect() && !isShowCalled()) || isActive(), so the timer is
     * armed only while adAvailable is false and showRequested or showCalled is true, that is,
     * while a shown ad has not been dismissed.
     */
    fun scheduleProtection() {
        if (!shouldProtect() && !isShowCalled() || isActive()) {
            FAdsUtils.logIfDebug(
                "[Rewarded AdMobPreloading] protection skipped; " +
                    "realImpression=${shouldProtect()}, isShowCalled=${isShowCalled()}"
            )
            return
        }
        // When the timer fires, every show flag and loadStarted are cleared, all preloaders are
        // destroyed and a fresh load starts; a normal dismiss stops the timer before that.
        protectionTimer.start("rewarded") {
            FAdsUtils.logIfDebug("[Rewarded AdMobPreloading] protection fired \u2014 resetting & reloading")
            setShowCalled(false)
            loadStarted.set(false)
            adAvailable = true
            showCalled = false
            setShowRequested(false)
            RewardedAdPreloader.destroyAll()
            loadAd()
        }
    }

    val tagValueAdUnitId get(): String = adUnitId

    fun setShowCalled(value: Boolean) {
        showCalled = value
    }

    fun setShowRequested(value: Boolean) {
        showRequested = value
    }

    /**
     * Each extractor returns an empty string when the field is missing, and putIfNotBlank then
     * leaves that key out.
     */
    private fun extractMediationAdapterName(info: ResponseInfo?): String {
        return info?.mediationAdapterClassName.orEmpty()
    }

    /**
     * The ad-source extractors read the adapter response that actually served the ad.
     */
    private fun extractAdSourceName(info: ResponseInfo): String {
        return info.loadedAdapterResponseInfo?.adSourceName.orEmpty()
    }

    private fun extractResponseId(info: ResponseInfo?): String {
        return info?.responseId.orEmpty()
    }

    private fun extractAdSourceInstanceName(info: ResponseInfo): String {
        return info.loadedAdapterResponseInfo?.adSourceInstanceName.orEmpty()
    }

    private fun extractAdSourceInstanceId(info: ResponseInfo): String {
        return info.loadedAdapterResponseInfo?.adSourceInstanceId.orEmpty()
    }

    private fun extractAdSourceId(info: ResponseInfo): String {
        return info.loadedAdapterResponseInfo?.adSourceId.orEmpty()
    }

    /**
     * Skips null, empty and whitespace-only values so events carry no empty keys.
     */
    private fun MutableMap<String, String>.putIfNotBlank(key: String, value: String?) {
        if (!value.isNullOrBlank()) this[key] = value
    }

    /**
     * Writes connection, adUnit and mediation info first, then runs block, so block can add keys
     * or override the defaults (onShowFailed replaces adUnit); the returned HashMap is a copy of
     * the shared map.
     */
    private inline fun buildEventMap(block: (MutableMap<String, String>) -> Unit = {}): HashMap<String, String> {
        eventParams.clear()

        // Get connection type
        val connection = activityRef.get()?.let { FAdsConnectivity.getConnectionName(it, false) } ?: "unknown"
        eventParams["connection"] = connection
        eventParams["adUnit"] = adUnitId

        // Add mediation info
        FAdsUtils.addMediation(eventParams)

        // Allow custom fields
        block(eventParams)

        // Return a snapshot
        return HashMap(eventParams)
    }

    /** Start the preloading process for an AdMob rewarded ad. */
    private fun startPreload(request: AdRequest) {
        // The request event carries only the default keys, since no ad info exists yet.
        val startMap = buildEventMap()

        FAdsUtils.logWithParams("[Rewarded AdMobPreloading] request", startMap)
        listener?.FAdsEvent(
            "ad_rewarded_request",
            startMap,
            EventPriority.IMPORTANT.value
        )

        // Configure preload settings
        val settings = adParams.secondaryInterstitial
        val config = if (settings != null) {
            PreloadConfiguration.Builder(adUnitId)
                .setBufferSize(settings.bufferSize)
                .setAdRequest(request)
                .build()
        } else {
            PreloadConfiguration.Builder(adUnitId)
                .setAdRequest(request)
                .build()
        }

        // Callback handler
        val preloadCallback = object : PreloadCallbackV2() {
            // Only reported; loadStarted stays claimed, so loadAd will not start another preload
            // until a protection reset or destroy.
            override fun onAdFailedToPreload(adUnitId: String, error: AdError) {
                super.onAdFailedToPreload(adUnitId, error)
                val failedMap = buildEventMap { map ->
                    val errPreview = FAdsUtils.truncateTo100(error.message)
                    map["error"] = errPreview
                    map["error_code"] = error.code.toString()
                }
                FAdsUtils.logWithParams(
                    "[Rewarded AdMobPreloading] failed to load. error = ${error.message}",
                    failedMap
                )
                listener?.FAdsEvent(
                    "ad_rewarded_failed",
                    failedMap,
                    EventPriority.DEFAULT.value
                )
            }

            // The network and ad-source fields come from responseInfo only when it is non-null;
            // otherwise the cached event has just the defaults.
            override fun onAdPreloaded(adUnitId: String, responseInfo: ResponseInfo?) {
                super.onAdPreloaded(adUnitId, responseInfo)
                val loadedMap = buildEventMap { map ->
                    if (responseInfo != null) {
                        map["network"] = NetworkNameResolver.resolve(extractMediationAdapterName(responseInfo))
                        map.putIfNotBlank("creative_id", extractResponseId(responseInfo))
                        map.putIfNotBlank("ad_source_name", extractAdSourceName(responseInfo))
                        map.putIfNotBlank("ad_source_id", extractAdSourceId(responseInfo))
                        map.putIfNotBlank(
                            "ad_source_instance_name",
                            extractAdSourceInstanceName(responseInfo)
                        )
                        map.putIfNotBlank(
                            "ad_source_instance_id",
                            extractAdSourceInstanceId(responseInfo)
                        )
                        // Added only when extractLineItemLatency yields a value; a null result
                        // becomes an empty string and is dropped.
                        map.putIfNotBlank(
                            "lineitem_latency",
                            FAdsWaterfall.extractLineItemLatency(responseInfo, 0L)?.latencyMs()?.toString().orEmpty()
                        )
                    }
                }
                FAdsUtils.logWithParams("[Rewarded AdMobPreloading] loaded", loadedMap)
                FAdsWaterfall.printWaterfallInfo(responseInfo)
                listener?.FAdsEvent(
                    "ad_rewarded_cached",
                    loadedMap,
                    EventPriority.DEFAULT.value
                )
            }

            // Only logs; no reload is started from here.
            override fun onAdsExhausted(adUnitId: String) {
                super.onAdsExhausted(adUnitId)
                FAdsUtils.logIfDebug("[Rewarded AdMobPreloading] onAdsExhausted: $adUnitId")
            }
        }

        // Start preloading with configured settings
        RewardedAdPreloader.start(adUnitId, config, preloadCallback)
    }

    /**
     * Shared by the fullscreen callback and the fail-to-play test path: drops the ad, fires the
     * reset trigger, reports failtoplay with the given ids, may grant a fallback reward and
     * finally clears both show flags.
     */
    fun onShowFailed(adUnitId: String, network: String?, creativeId: String?, e: AdError) {
        rewardedAd = null
        FAdsUtils.logIfDebug("[Rewarded AdMobPreloading] onAdDisplayFailed: ${e.message}")
        invokeResetTrigger()
        val failMap = buildEventMap { map ->
            map["network"] = NetworkNameResolver.resolve(network)
            // Replaces the default adUnit with the id passed in, which may be the ad's own unit
            // id.
            map["adUnit"] = adUnitId
            val errPreview = FAdsUtils.truncateTo100(e.message)
            map["error"] = errPreview
            map["error_code"] = e.code.toString()
            map.putIfNotBlank("creative_id", creativeId)
        }
        FAdsUtils.logWithParams("[Rewarded AdMobPreloading] playback error", failMap)
        listener?.FAdsEvent(
            "ad_rewarded_failtoplay",
            failMap,
            EventPriority.IMPORTANT.value
        )
        // Grants the fallback with type "failtoplay" only if no real reward came first and the
        // feature flag is on.
        sendRewardFallback(listener, failMap, "failtoplay")
        setShowCalled(false)
        setShowRequested(false)
    }

    private fun handleImpression(rev: String?, adValue: AdValue?) {
        // When adValue is null, precision type 4 is passed to PrecisionMapper and the currency
        // stays empty.
        val precision = PrecisionMapper.precisionName(adValue?.precisionType ?: 4)
        val currency = adValue?.currencyCode.orEmpty()
        val impressionMap = buildEventMap { map ->
            map["network"] = NetworkNameResolver.resolve(networkName)
            map["placement"] = placement ?: ""
            map["tag"] = tag ?: ""
            map.putIfNotBlank("creative_id", responseId)
            map.putIfNotBlank("revenue", rev)
            map.putIfNotBlank("precision", precision)
            // Ad-source fields are added only while the polled ad is still held.
            rewardedAd?.responseInfo?.let { info ->
                map.putIfNotBlank("ad_source_name", extractAdSourceName(info))
                map.putIfNotBlank("ad_source_id", extractAdSourceId(info))
                map.putIfNotBlank("ad_source_instance_name", extractAdSourceInstanceName(info))
                map.putIfNotBlank("ad_source_instance_id", extractAdSourceInstanceId(info))
            }
        }
        FAdsUtils.logWithParams("[Rewarded AdMobPreloading] fillImpressionEvent", impressionMap)

        // The reporter gets an empty revenue string when rev is null.
        val payload = AdEventInfo(
            adUnitId,
            networkName,
            AdFormat.REWARDED,
            rev.orEmpty(),
            precision,
            currency
        )
            .let { ImpressionParamsBuilder.buildImpressionParams(it) }
        reporter?.report(rev.orEmpty(), payload)

        AdjustEvents.sendImpression(
            listener,
            featureFlags,
            "ad_rewarded_impression",
            impressionMap,
            EventPriority.IMPORTANT.value,
            adParams
        )

        // Log impression
        listener?.FAdsEvent(
            "ad_rewarded_impression",
            impressionMap,
            EventPriority.IMPORTANT.value
        )
    }

    /**
     * True only while an ad is on screen: adAvailable false and showRequested true, both set in
     * onAdShowedFullScreenContent.
     */
    private fun shouldProtect() = !isActive() && showRequested

    /**
     * rewardMap starts as a copy of failMap and adds revenue, type, placement and tag;
     * fallbackRewardSent is set before the reward so a late onUserEarnedReward is ignored.
     */
    private fun sendRewardFallback(
        listener: FAdsAdmobMediationListener?,
        failMap: HashMap<String, String>,
        type: String
    ) {
        if (!rewardEarned && featureFlags.isEnabled(AdsFeature.SHOULD_INVOKE_REWARD_FALLBACK)) {
            fallbackRewardSent = true
            val rewardMap = HashMap(failMap).apply {
                putIfNotBlank("revenue", revenueValue)
                this["type"] = type
                this["placement"] = placement ?: ""
                this["tag"] = tag ?: ""
            }
            listener?.FAdsEvent(
                "ad_rewarded_shouldreward_fallback",
                rewardMap,
                EventPriority.IMPORTANT.value
            )
            listener?.FAdsShouldReward()
        }
    }

    /**
     * Unlike onShowFailed, this keeps rewardedAd and the show flags and ends the fullscreen
     * itself; a null network falls back to the polled ad's network name.
     */
    private fun reportShowFailure(network: String?, e: LoadAdError) {
        // Build event map
        val adMap = buildEventMap { map ->
            val errPreview = FAdsUtils.truncateTo100(e.message)
            map["error"] = errPreview
            map["error_code"] = e.code.toString()
            val rawNetwork = network ?: networkName
            map["network"] = NetworkNameResolver.resolve(rawNetwork)
            map.putIfNotBlank("creative_id", responseId)
        }

        // Log to listener
        listener?.FAdsEvent(
            "ad_rewarded_failtoshow",
            adMap,
            EventPriority.IMPORTANT.value
        )
        listener?.FAdsEndedFullscreen()

        sendRewardFallback(listener, adMap, "failtoshow")
    }

    /**
     * Order matters: flags and revenue are reset, the preloader hands over a buffered ad or null,
     * callbacks attach to it, placement and tag are stored, and the show and started-fullscreen
     * events go out before the ad is shown.
     */
    fun showAd(placement: String?, tag: String?) {
        resetState()
        revenueValue = null
        // pollAd removes the ad from the preloader's buffer, so each call yields a different ad or
        // null.
        RewardedAdPreloader.pollAd(adUnitId).also {
            rewardedAd = it
            responseId = it?.responseInfo?.responseId.orEmpty()
            networkName = rewardedAd?.responseInfo?.mediationAdapterClassName.orEmpty()
        }
        attachFullScreenCallback()
        attachPaidEventListener()

        // Stored before the ad is shown, since click, reward and impression events read them.
        this.placement = placement
        this.tag = tag

        val showMap = buildEventMap { map ->
            map["network"] = NetworkNameResolver.resolve(networkName)
            map["placement"] = placement ?: ""
            map.putIfNotBlank("creative_id", responseId)
        }
        FAdsUtils.logWithParams("[Rewarded AdMobPreloading] show called", showMap)

        listener?.FAdsEvent(
            "ad_rewarded_show",
            showMap,
            EventPriority.IMPORTANT.value
        )
        // Sent before the null check below, so it also goes out when no ad was polled.
        listener?.FAdsStartedFullscreen()

        val currentActivity = activityRef.get()
        // With no polled ad or no activity, a load is requested instead, still subject to loadAd's
        // own guards.
        if (rewardedAd != null && currentActivity != null) {
            // Fail-to-play routes through onShowFailed; with fail-to-show nothing is shown here,
            // and simulateFailToShow is the method that reports it.
            if (featureFlags.isEnabled(AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_PLAY)) {
                FAdsUtils.logIfDebug("!!!_ATTENTION_!!! [Rewarded AdMobPreloading] option fail to play is enabled.")
                invokeResetTrigger()
                onShowFailed(
                    rewardedAd?.adUnitId ?: adUnitId,
                    "TestFailToPlay",
                    responseId,
                    AdsErrorEvent(AdsErrorEvent.AdsEventType.AD_FAIL_TO_PLAY_REWARD)
                        .toLoadAdError()
                )
            } else if (featureFlags.isEnabled(AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_SHOW)) {
                FAdsUtils.logIfDebug("!!!_ATTENTION_!!! [Rewarded AdMobPreloading] option fail to show is enabled.")
                // Simulating fail to show for testing purposes
            } else {
                // Passing this controller makes onUserEarnedReward receive the reward.
                rewardedAd?.show(currentActivity, this@RewardedAdController)
            }
        } else {
            loadAd()
        }
    }

    /**
     * setActive(false) makes a pending delayed loadAd return early; finally cancels the scope and
     * clears the activity even if a teardown step throws.
     */
    fun destroy() {
        try {
            setActive(false)
            rewardedAd = null
            loadStarted.set(false)
            // Called without an ad unit id, so it is not limited to this controller's unit.
            RewardedAdPreloader.destroyAll()
            protectionTimer.stop("rewarded")
            FAdsUtils.logIfDebug("[Rewarded AdMobPreloading] destroy; hasVideo=${isAdAvailable()}")
        } catch (e: Exception) {
            FAdsUtils.logIfDebug("[Rewarded AdMobPreloading] destroy error: ${e.localizedMessage}")
        } finally {
            scope.cancel()
            activityRef.clear()
        }
    }

    /**
     * The new activity is used by later loads, shows and connection lookups.
     */
    fun setActivity(activity: Activity) {
        // Only the weak reference is replaced; protectionTimer keeps the activity it was built with.
        activityRef = WeakReference(activity)
    }

    /**
     * Replaces any earlier trigger; it runs on show and on every show failure.
     */
    fun setResetTrigger(trigger: () -> Unit) {
        resetTrigger = trigger
    }
}
