/*
 * Wraps AdMob's InterstitialAdPreloader for one interstitial ad unit. It sends analytics events to
 * an FAdsAdmobMediationListener and impression revenue to a ReportingSink. loadAd builds an
 * AdRequest from network extras and passes it to startPreload, which starts the preloader with a
 * callback that reports cache and failure events. showAd polls one ad from the pool, attaches the
 * paid and fullscreen callbacks, and either shows the ad or falls back to loadAd. The volatile
 * flags isLoaded, isShowCalled and showInProgress are shared by those callbacks, setActive,
 * protectIfNeeded and the protection reset block, and every event map comes from buildEventParams.
 */
package com.lanbezo.admobmediation.interstitial

import android.app.Activity
import androidx.annotation.MainThread
import com.lanbezo.admobmediation.AdEventInfo
import com.lanbezo.admobmediation.AdFormat
import com.lanbezo.admobmediation.AdsErrorEvent
import com.lanbezo.admobmediation.FAdsConnectivity
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.admobmediation.ProtectionTimer
import com.lanbezo.admobmediation.ImpressionParamsBuilder
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.PrecisionMapper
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
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import network.NetworkNameResolver
import e.AdNetworkExtras
import usecase.AdjustEvents
import usecase.BackgroundTimeTrackingUseCase
import usecase.InterstitialReportingThresholdUseCase
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Manages AdMob interstitial ads via [InterstitialAdPreloader].
 *
 * Ad units and behavior come from [FAdsParams]. When [FAdsParams.defaultPreloadSettings] returns a value,
 * [PreloadConfiguration] is built with [PreloadConfiguration.Builder.setBufferSize] of that value;
 * otherwise the default preload configuration is used.
 *
 * Paid events are handled on each [InterstitialAd] ([InterstitialAd.setOnPaidEventListener])
 * after it is dequeued with [InterstitialAdPreloader.pollAd] in [showAd].
 */
class FAdsInterstitialPreloadManager(
    activity: Activity,
    private val adParams: FAdsParams,
    private var listener: FAdsAdmobMediationListener?,
    private val reporter: ReportingSink?,
    private val featureFlags: FeatureFlagProvider,
    private val backgroundTracker: BackgroundTimeTrackingUseCase,
    private val reportingThreshold: InterstitialReportingThresholdUseCase,
) {

    /**
     * Read by isShowCalled(). Inside this class it is only ever set to false: on dismissal, show
     * failure, the test failure and the protection reset. It becomes true only through
     * setShowInProgress.
     */
    @Volatile
    private var showInProgress = false
    /**
     * Becomes true in onAdShowedFullScreenContent and false on dismissal or protection reset.
     * hasRealImpression reads this field directly, while isShowCalled() reads showInProgress
     * instead.
     */
    @Volatile
    private var isShowCalled = false

    // ─── Ad lifecycle flags ───
    @Volatile
    private var isActive = false
    /**
     * True while no ad is on screen. It starts true, drops to false when an ad shows, and returns
     * to true on dismissal or protection reset. Whether the pool holds an ad is answered by
     * isAdLoadedAndAvailable instead.
     */
    @Volatile
    private var isLoaded = true
    /**
     * Holds the ad taken from the pool in showAd, so its callbacks and fireImpressionEvent can
     * read its responseInfo. It is cleared on dismissal, on show failure and in destroy.
     */
    private var loadedAd: InterstitialAd? = null

    /** Injected cancel-protection trigger. */
    private var cancelTrigger: (() -> Unit)? = null

    /**
     * The Main dispatcher keeps the delayed load from setActive on the UI thread. SupervisorJob
     * keeps the scope usable after a failing child until destroy cancels it.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Main
    )

    /**
     * Weak, so this manager does not keep the Activity alive. Every reader handles null, and
     * destroy clears the reference.
     */
    private val activityRef: WeakReference<Activity> = WeakReference(activity)
    /**
     * Gate for loadAd: the first caller sets it true. It is cleared only in the protection reset
     * block, so later loadAd calls return early until that reset runs.
     */
    private val isLoading = AtomicBoolean(false)

    /** Reusable event params, cleared on each [buildEventParams] call. */
    private val eventParams = HashMap<String, String>()
    /**
     * Started by protectIfNeeded and stopped on each loadAd, on dismissal and in destroy, always
     * under the key "interstitial".
     */
    private val protectionTimer = ProtectionTimer(activity)

    // ─── Ad unit ───
    val adUnitId: String = adParams.adUnitInterstitial

    // ─── Network/Placement params ───
    var tag: String? = null
    /**
     * Sent as an empty string in show, click and impression events when null.
     */
    var placement: String? = null

    // ─── Last loaded ad metadata (for impression handler & event params) ───
    var responseId: String? = ""
        /**
         * Starts as an empty string. Each showAd replaces it with the polled ad's response id, or
         * with an empty string when the pool was empty.
         */
        private set
    private var adapterName: String? = ""
    /**
     * Elapsed-realtime milliseconds, written both when an ad shows and when it is dismissed, so
     * after a close it holds the dismissal time.
     */
    var lastShownTime: Long = 0
        private set

    // ─── Derived state ───
    val activity: Activity? get() = activityRef.get()

    init {
        // isActive starts false, so a connected result here makes setActive schedule the delayed
        // first load; a disconnected result schedules nothing.
        setActive(FAdsConnectivity.isConnected())
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Loading and showing
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Starts the AdMob [InterstitialAdPreloader] for this unit if no ad is available yet,
     * using an [AdRequest] with the shared network extras and request configuration.
     *
     * Skips work when this manager is not [isActive]. Calls that happen while a
     * load is already in progress are ignored. If [isAdLoadedAndAvailable] is already
     * true, returns without starting the preloader.
     */
    fun loadAd() {
        // Inactive managers never take the isLoading gate, so a later setActive(true) can still
        // schedule a load.
        if (!isActive) return

        // compareAndSet lets exactly one caller through, even across threads, and the flag then
        // stays set until the protection reset clears it.
        if (!isLoading.compareAndSet(false, true)) {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading]: loadInterstitial ignored — already loading")
            return
        }
        // A fresh load supersedes a pending protection reset, whose block would itself destroy the
        // pool and call loadAd again.
        protectionTimer.stop("interstitial")

        val act = activityRef.get()
        val requestBuilder =
            AdRequest.Builder().also { builder ->
            AdNetworkExtras.commonExtras()?.let { builder.addNetworkExtrasBundle(AdMobAdapter::class.java, it) }
            // Without a live Activity, only the common extras bundle is registered.
            act?.let {
                AdNetworkExtras.activityExtras(it)?.let { bundle ->
                    // One bundle per adapter: the common extras go into this one, not replaced by it.
                    AdNetworkExtras.commonExtras()?.let { common -> bundle.putAll(common) }
                    builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
                }
            }
            // Runs last, so anything it sets on the builder comes after both extras bundles.
            AdNetworkExtras.applyExtras(featureFlags, adParams, builder)
        }
        val adRequest = requestBuilder.build()

        startPreload(adRequest)
    }

    /**
     * Shows the next loaded ad from the preloader pool, attaching listeners and FAds callbacks,
     * or starts a load when none is available.
     */
    @MainThread
    fun showAd() {
        // With no Activity nothing is polled, so a pooled ad stays available for a later call.
        val act = activity ?: run {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading]: showAd aborted — activity is null")
            return
        }

        // pollAd removes the ad from the pool, so each showAd consumes at most one ad and the next
        // call gets another ad or null. A null result still runs the steps below with empty
        // metadata.
        loadedAd = InterstitialAdPreloader.pollAd(adUnitId)
        responseId = loadedAd?.responseInfo?.responseId ?: ""
        adapterName = loadedAd?.responseInfo?.mediationAdapterClassName ?: ""
        // Listeners are attached before show so no callback of this ad is missed. With a null ad
        // both calls do nothing.
        attachPaidListener()
        attachShowCallbacks()

        // Example: placement null, tag "home" and an empty responseId give placement "", tag
        // "home", a network entry and no creative_id key, plus the base keys from
        // buildEventParams.
        val eventParams = buildEventParams {
            put("placement", placement ?: "")
            put("tag", tag ?: "")
            putIfPresent("creative_id", responseId)
            put("network", NetworkNameResolver.resolve(adapterName))
        }
        FAdsUtils.logWithParams("[Interstitial AdMobPreloading] show called", eventParams)
        // The show event and FAdsStartedFullscreen are sent whether or not an ad was polled.
        listener?.FAdsEvent("ad_interstitial_show", eventParams, EventPriority.DEFAULT.value)
        listener?.FAdsStartedFullscreen()

        // show returns Unit, so the elvis branch runs only when loadedAd is null, and then loadAd
        // is attempted instead.
        loadedAd?.show(act) ?: loadAd()
    }

    /** Simulates a show failure for QA test flows. */
    fun failToShowForTest() {
        // With the flag on, the failure event names TestFailToShow. With it off, the null makes
        // fireFailToShow fall back to the stored adapter name.
        val adapterName = if (featureFlags.isEnabled(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            "TestFailToShow"
        } else {
            null
        }
        setShowInProgress(false)
        fireFailToShow(
            adapterName,
            AdsErrorEvent(AdsErrorEvent.AdsEventType.AD_FAIL_TO_SHOW_INTER).toLoadAdError(),
        )
    }
    /**
     * Reads showInProgress rather than the isShowCalled field. setActive and protectIfNeeded rely
     * on it that way.
     */
    fun isShowCalled(): Boolean = showInProgress
    fun isLoaded(): Boolean = isLoaded

    /**
     * Queries the AdMob pool directly, so it reflects ads preloaded but not yet polled,
     * independent of the isLoaded flag.
     */
    val isAdLoadedAndAvailable: Boolean
        get() = InterstitialAdPreloader.isAdAvailable(adUnitId)

    /** Enables/disables this manager and starts a delayed load if needed. */
    fun setActive(value: Boolean) {
        // Example: inactive and not loading, setActive(true) gives shouldLoad true and schedules a
        // load. A second setActive(true) gives false because isActive already matches.
        // setActive(false) never loads.
        val shouldLoad = isActive != value && value && !isLoading.get()
        isActive = value
        if (shouldLoad) {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] setActive: $value")
            scope.launch {
                // After the one-second wait, a pooled ad or a pending show skips the load. loadAd
                // also rechecks isActive, so a setActive(false) during the wait stops it.
                delay(1000L)
                if (!isAdLoadedAndAvailable && !isShowCalled()) {
                    loadAd()
                } else {
                    FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] setActive delayed — skip; isLoaded=$isAdLoadedAndAvailable, isShowCalled=${isShowCalled()}")
                }
            }
        } else {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] setActive noop; active=$value, isLoading=${isLoading.get()}")
        }
    }

    /** Deactivates, clears references, destroys all preloaded ads and cancels the scope. */
    fun destroy() {
        // Here this only clears isActive, because shouldLoad requires the new value to be true.
        setActive(false)
        protectionTimer.stop("interstitial")
        loadedAd = null
        activityRef.clear()
        // destroyAll takes no ad unit argument, so it is not limited to adUnitId.
        InterstitialAdPreloader.destroyAll()
        // Cancelling drops any pending delayed load from setActive. The scope cannot launch again
        // after this.
        scope.cancel()
        FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] destroyed")
    }

    fun setShowCalled(value: Boolean) { isShowCalled = value }
    fun setShowInProgress(value: Boolean) { showInProgress = value }
    fun setListener(value: FAdsAdmobMediationListener?) { listener = value }

    /** Sets the callback that cancels cancel-protection timers after show/fail-to-play events. */
    fun setCancelTrigger(trigger: () -> Unit) {
        // Invoked after a show and after a show failure; the reference is kept until it is
        // replaced.
        cancelTrigger = trigger
    }

    /** Schedules fullscreen protection (reset and reload) while a show is pending and the ad has not been dismissed. */
    fun protectIfNeeded() {
        // Protection arms only while an ad is on screen (isLoaded false) and either the
        // isShowCalled field or showInProgress is true. Example: after
        // onAdShowedFullScreenContent, isLoaded is false and isShowCalled is true, so the timer
        // starts. After dismissal, isLoaded is true and this returns.
        if (!(hasRealImpression() || isShowCalled()) || isLoaded()) {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] protection skipped; realImpression=${hasRealImpression()}, isShowCalled=${isShowCalled()}")
            return
        }
        // The reset block returns every flag to its idle value, including isLoading, empties the
        // pool and starts a fresh load, which still requires isActive.
        protectionTimer.start("interstitial") {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] protection fired — resetting and reloading")
            setShowInProgress(false)
            isLoading.set(false)
            isLoaded = true
            showInProgress = false
            setShowCalled(false)
            InterstitialAdPreloader.destroyAll()
            loadAd()
        }
    }

    /** Returns true when an ad was shown and has not been dismissed yet. */
    private fun hasRealImpression(): Boolean = !isLoaded() && isShowCalled

    // ═══════════════════════════════════════════════════════════════════
    //  Preloader-based loading
    // ═══════════════════════════════════════════════════════════════════

    private fun startPreload(adRequest: AdRequest) {
        // An ad already in the pool skips the preloader start, and isLoading stays set on this
        // path too.
        if (isAdLoadedAndAvailable) return

        val preloadEventParams = buildEventParams()
        FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] load called, $preloadEventParams")
        listener?.FAdsEvent("ad_interstitial_request", preloadEventParams, EventPriority.IMPORTANT.value)
        // Buffer size is set only when primaryInterstitial is non-null. Otherwise setBufferSize is
        // not called at all.
        val configuration = adParams.primaryInterstitial?.let { settings ->
            PreloadConfiguration.Builder(adUnitId)
                .setBufferSize(settings.bufferSize)
                .setAdRequest(adRequest)
                .build()
        } ?: PreloadConfiguration.Builder(adUnitId)
            .setAdRequest(adRequest)
            .build()

        // These callbacks only log and emit listener events and change none of this manager's
        // flags, so isLoading stays set after both success and failure.
        val preloadListener = object : PreloadCallbackV2() {
            override fun onAdFailedToPreload(adUnitId: String, adError: AdError) {
                super.onAdFailedToPreload(adUnitId, adError)
                val fullEventParams = buildEventParams {
                    // The message is truncated through truncateTo100, while the numeric code is
                    // sent in full as a string.
                    put("error", FAdsUtils.truncateTo100(adError.message))
                    put("error_code", adError.code.toString())
                }
                FAdsUtils.logWithParams("[Interstitial AdMobPreloading] failed to load", fullEventParams)
                listener?.FAdsEvent("ad_interstitial_failed", fullEventParams, EventPriority.DEFAULT.value)
            }
            override fun onAdPreloaded(adUnitId: String, info: ResponseInfo?) {
                super.onAdPreloaded(adUnitId, info)
                val fullEventParams = buildEventParams {
                    // network is always present, resolved from an empty name when info is null.
                    // The source fields are added only when non-blank.
                    put("network", NetworkNameResolver.resolve(info?.mediationAdapterClassName ?: ""))
                    if (info != null) {
                        putIfPresent("creative_id", info.responseId)
                        putIfPresent("ad_source_name", info.loadedAdapterResponseInfo?.adSourceName)
                        putIfPresent("ad_source_id", info.loadedAdapterResponseInfo?.adSourceId)
                        putIfPresent("ad_source_instance_name", info.loadedAdapterResponseInfo?.adSourceInstanceName)
                        putIfPresent("ad_source_instance_id", info.loadedAdapterResponseInfo?.adSourceInstanceId)
                        // Latency is extracted with a 0L argument, and the key is added only when
                        // a value comes back.
                        FAdsWaterfall.extractLineItemLatency(info, 0L)?.let { latency -> putIfPresent("lineitem_latency", latency.latencyMs().toString()) }
                    }
                }
                FAdsUtils.logWithParams("[Interstitial AdMobPreloading] loaded", fullEventParams)
                FAdsWaterfall.printWaterfallInfo(info)
                listener?.FAdsEvent("ad_interstitial_cached", fullEventParams, EventPriority.DEFAULT.value)
            }
            override fun onAdsExhausted(adUnitId: String) {
                super.onAdsExhausted(adUnitId)
                FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] onAdsExhausted: $adUnitId")
            }
        }

        InterstitialAdPreloader.start(adUnitId, configuration, preloadListener)
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Paid / show callbacks (attached to [loadedAd])
    // ═══════════════════════════════════════════════════════════════════

    private fun attachPaidListener() {
        // Runs for each paid event on the shown ad. The revenue string from sendImpressionData
        // feeds both the threshold use case and fireImpressionEvent, which takes it as non-null.
        loadedAd?.setOnPaidEventListener { adValue: AdValue ->
            val revenue = FAdsUtils.sendImpressionData(
                listener,
                adValue,
                adUnitId,
                adapterName,
            )
            reportingThreshold.update(revenue)
            fireImpressionEvent(revenue!!, adValue)
        }
    }

    private fun attachShowCallbacks() {
        // Set on each polled ad in showAd, so every ad's callbacks write the same shared flags of
        // this manager.
        loadedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // This on-screen state (isLoaded false, isShowCalled true) is the one
                // protectIfNeeded arms on.
                isLoaded = false
                isShowCalled = true
                lastShownTime = android.os.SystemClock.elapsedRealtime()
                FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] shown")
                if (cancelTrigger != null) {
                    FAdsUtils.logIfDebug("[Interstitial AdMobPreloading]: cancel protection after show")
                    cancelTrigger?.invoke()
                }
            }
            override fun onAdDismissedFullScreenContent() {
                // Dismissal returns the show flags to idle and stops the protection timer, but
                // starts no load itself.
                loadedAd = null
                showInProgress = false
                isLoaded = true
                setShowCalled(false)
                lastShownTime = android.os.SystemClock.elapsedRealtime()
                val eventParams = buildEventParams {
                    put("network", NetworkNameResolver.resolve(adapterName))
                }
                FAdsUtils.logWithParams("[Interstitial AdMobPreloading] closed", eventParams)
                listener?.FAdsEvent("ad_interstitial_close", eventParams, EventPriority.IMPORTANT.value)
                protectionTimer.stop("interstitial")
            }
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Passes the adapter and response id current at failure time. No ad came up, so
                // the fullscreen that showAd started ends here.
                onShowFailed(adUnitId, adapterName, responseId, adError)
                listener?.FAdsEndedFullscreen()
            }
            override fun onAdImpression() {
                FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] impression callback")
            }
            override fun onAdClicked() {
                val eventParams = buildEventParams {
                    put("placement", placement ?: "")
                    put("tag", tag ?: "")
                    put("network", NetworkNameResolver.resolve(adapterName))
                    putIfPresent("creative_id", responseId)
                }
                backgroundTracker.logEvent("ad_interstitial_click", eventParams)
                // A copy, so the EVENT_ID and USER_ID added next do not alter the map already
                // handed to backgroundTracker.
                val params = HashMap(eventParams)
                // One random id per click, shared by the immediate event and its Adjust
                // counterpart.
                params["EVENT_ID"] = UUID.randomUUID().toString()
                params.putIfPresent("USER_ID", adParams.userId)
                FAdsUtils.logWithParams("[Interstitial AdMobPreloading] clicked", params)
                listener?.FAdsEventImmediately("ad_interstitial_click", params, EventPriority.IMPORTANT.value)
                listener?.FAdsEventImmediatelyAdjust(AdjustEvents.adjustEventName("ad_interstitial_click"), params, EventPriority.IMPORTANT.value)
            }
        }
    }

    private fun fireImpressionEvent(revenue: String, adValue: AdValue?) {
        // Falls back to precision type 4 and an empty currency code when adValue is null.
        val precision = PrecisionMapper.precisionName(adValue?.precisionType ?: 4)
        val currencyCode = adValue?.currencyCode ?: ""
        val eventParams = buildEventParams {
            put("network", NetworkNameResolver.resolve(adapterName))
            put("placement", placement ?: "")
            put("tag", tag ?: "")
            putIfPresent("revenue", revenue)
            putIfPresent("precision", precision)
            putIfPresent("creative_id", responseId)
            // The source fields come from the currently held ad, so an impression after loadedAd
            // is cleared carries none.
            loadedAd?.responseInfo?.let { ri ->
                putIfPresent("ad_source_name", ri.loadedAdapterResponseInfo?.adSourceName)
                putIfPresent("ad_source_id", ri.loadedAdapterResponseInfo?.adSourceId)
                putIfPresent("ad_source_instance_name", ri.loadedAdapterResponseInfo?.adSourceInstanceName)
                putIfPresent("ad_source_instance_id", ri.loadedAdapterResponseInfo?.adSourceInstanceId)
            }
        }
        FAdsUtils.logWithParams("[Interstitial AdMobPreloading] fillImpressionEvent", eventParams)

        val impressionEvent =
            AdEventInfo(
                adUnitId = adUnitId,
                network = adapterName,
                adFormat = AdFormat.INTER,
                revenueUsd = revenue,
                precision = precision,
                currencyCode = currencyCode,
            )
        // The reporter gets the revenue string with params built from AdEventInfo, independent of
        // eventParams.
        reporter?.report(revenue, ImpressionParamsBuilder.buildImpressionParams(impressionEvent))
        listener?.let {
            AdjustEvents.sendImpression(it, featureFlags, "ad_interstitial_impression", eventParams, EventPriority.DEBUG.value, adParams)
            it.FAdsEvent("ad_interstitial_impression", eventParams, EventPriority.DEBUG.value)
        }
    }

    private fun fireFailToShow(adapterName: String?, adError: AdError) {
        // Example: null or "" uses the stored adapterName, or "" if that is null. "TestFailToShow"
        // is used as given.
        val netName = if (adapterName.isNullOrEmpty()) this.adapterName ?: "" else adapterName
        val eventParams = buildEventParams {
            put("error", FAdsUtils.truncateTo100(adError.message))
            put("error_code", adError.code.toString())
            put("network", NetworkNameResolver.resolve(netName))
            putIfPresent("creative_id", responseId)
        }
        listener?.let {
            it.FAdsEvent("ad_interstitial_failtoshow", eventParams, EventPriority.IMPORTANT.value)
            // FAdsEndedFullscreen is sent here and after a failed show, only when a listener is set.
            it.FAdsEndedFullscreen()
        }
    }

    /**
     * Unlike fireFailToShow, this uses the adapter and response id passed in by the caller and
     * does not end the fullscreen itself.
     */
    private fun fireFailToPlayEvent(adUnit: String, adapterName: String?, responseId: String?, adError: AdError) {
        val eventParams = buildEventParams {
            put("error", FAdsUtils.truncateTo100(adError.message))
            put("error_code", adError.code.toString())
            put("adUnit", adUnit)
            putIfPresent("creative_id", responseId)
            put("network", NetworkNameResolver.resolve(adapterName))
        }
        listener?.FAdsEvent("ad_interstitial_failtoplay", eventParams, EventPriority.DEFAULT.value)
    }

    /**
     * Public, so a caller can report a failure with its own values. It clears loadedAd and
     * showInProgress but leaves isLoaded and isShowCalled unchanged.
     */
    fun onShowFailed(adUnit: String, adapterName: String?, responseId: String?, adError: AdError) {
        loadedAd = null
        FAdsUtils.logIfDebug("[Interstitial AdMobPreloading] onAdFailedToShowFullScreenContent: $adError")
        setShowInProgress(false)
        fireFailToPlayEvent(adUnit, adapterName, responseId, adError)
        if (cancelTrigger != null) {
            FAdsUtils.logIfDebug("[Interstitial AdMobPreloading]: cancel protection after failToPlay")
            cancelTrigger?.invoke()
        }
    }

    // ─── Event params builder ───

    private inline fun buildEventParams(block: MutableMap<String, String>.() -> Unit = {}): HashMap<String, String> {
        // The shared map is cleared first so no keys from the previous call remain. The base keys
        // are written before the block, so the block can override connection, adUnit or mediation
        // entries.
        eventParams.clear()
        val act = activityRef.get()
        // Connection is "unknown" when the Activity has been collected.
        val connection = act?.let { FAdsConnectivity.getConnectionName(it, false) } ?: "unknown"
        eventParams["connection"] = connection
        eventParams["adUnit"] = adUnitId
        FAdsUtils.addMediation(eventParams)
        eventParams.block()
        // Returned maps stay unchanged when a later call clears the shared map.
        return HashMap(eventParams)   // snapshot copy for the caller
    }

    private inline fun MutableMap<String, String>.putIfPresent(key: String, value: String?) {
        // Null, empty and whitespace-only values are all dropped, so a missing field leaves no key
        // rather than an empty one.
        if (!value.isNullOrBlank()) put(key, value)
    }

}
