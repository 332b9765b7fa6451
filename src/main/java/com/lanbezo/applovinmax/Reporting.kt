/*
 * Carries ad events and timing out to the host. Impressions pass through FAdsCallbackImpl to the
 * static FAdsCallbacks.callback. Paid revenue and waterfall results go to the
 * FAdsApplovinMaxListener as events. WaterfallUtils keeps one shared start time that
 * refreshState() sets and both load logs measure from. The banner helpers set MAX local extras,
 * and RefreshTimer works out how long is left until a refresh.
 */
package com.lanbezo.applovinmax

import com.lanbezo.admobmediation.EventPriority
import android.content.Context
import android.os.SystemClock
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxNetworkResponseInfo
import features.Feature
import features.FeatureFlags
import logging.FAdsLogger

/** Receives each ad impression with its formatted revenue and impression data. */
interface FAdsCallback {
    fun onImpression(revenue: String, data: Map<String, String>)
}

/** Hands impressions to the host's impression callback (FAdsCallbacks), when one is set. */
class FAdsCallbackImpl(private val featureFlags: FeatureFlags) : FAdsCallback {
    override fun onImpression(revenue: String, data: Map<String, String>) {
        // When no host callback is set, the impression is dropped.
        FAdsCallbacks.callback?.onImpression(revenue, data)
    }
}

/** The host's impression callback, shared by every ad of the module. */
object FAdsCallbacks {
    fun interface Callback {
        fun onImpression(revenue: String, data: Map<String, String>)
    }

    @JvmStatic
    var callback: Callback? = null
}

object ImpressionData {
    /**
     * Missing values become empty strings, except revenue, which defaults to "0".
     */
    fun create(network: String?, adUnit: String?, format: String?, revenue: String?, precision: String?): Map<String, String> =
        mapOf(
            "network" to (network ?: ""), "adUnit" to (adUnit ?: ""), "format" to (format ?: ""),
            "revenue" to (revenue ?: "0"), "precision" to (precision ?: "")
        )
}

object NetworkPlacementParams {
    fun add(params: HashMap<Any?, Any?>, network: String?, placement: String?) {
        // The placement is added only when it is non-empty; otherwise params is left untouched.
        if (!placement.isNullOrEmpty()) params["network_placement"] = placement
    }
}

/** Reports each paid impression to the host as "ad_revenue_paid". */
class RevenueReporter {
    fun report(ad: MaxAd, listener: FAdsApplovinMaxListener?, format: AdFormatType, revenue: Double) {
        // The enum name is lowercased, so INTERSTITIAL becomes "interstitial". Revenue is
        // formatted by FAdsUtils rather than sent raw.
        val params = hashMapOf(
            "network" to ad.networkName, "adUnit" to ad.adUnitId, "format" to format.name.lowercase(),
            "revenue" to FAdsUtils.formatRevenue(listener, revenue, ad.adUnitId, ad.networkName)
        )
        FAdsUtils.addCommonParams(params)
        // Revenue is sent at IMPORTANT priority, while the other events here use DEFAULT.
        listener?.FAdsEvent("ad_revenue_paid", params, EventPriority.IMPORTANT.value)
    }
}

/** Timing, naming and logging of MAX waterfalls. */
object WaterfallUtils {
    /**
     * One start time is shared by every waterfall, so overlapping loads all measure from the
     * latest refreshState().
     */
    @Volatile private var requestStart = 0L

    /** Marks the start of a waterfall; the latency logs measure from here. */
    @JvmStatic
    fun refreshState() {
        requestStart = SystemClock.elapsedRealtime()
    }

    @JvmStatic
    fun getTestName(ad: MaxAd?): String = ad?.waterfall?.testName ?: ""

    @JvmStatic
    fun getErrorTestName(error: MaxError?): String = error?.waterfall?.testName ?: ""

    /** "ad_waterfall" with the outcome, the waterfall's name, latency and number of responses. */
    @JvmStatic
    fun sendWaterfallEvent(
        listener: FAdsApplovinMaxListener?, state: MaxNetworkResponseInfo.AdLoadState,
        info: MaxAdWaterfallInfo?, latencyMs: Long, params: HashMap<Any?, Any?>
    ) {
        // Without a listener, no event map is built.
        if (listener == null) return
        // The params are copied, so the caller's map is not changed.
        val event = HashMap<Any?, Any?>(params)
        event["state"] = state.name.lowercase()
        event["waterfall"] = info?.name ?: ""
        event["latency"] = latencyMs.toString()
        // A null waterfall info reports "0" responses.
        event["responses"] = (info?.networkResponses?.size ?: 0).toString()
        listener.FAdsEvent("ad_waterfall", event, EventPriority.DEFAULT.value)
    }

    @JvmStatic
    fun logLoadedAd(ad: MaxAd) {
        FAdsLogger.logger.log("loaded %s after %s ms", ad, SystemClock.elapsedRealtime() - requestStart)
    }

    @JvmStatic
    fun logLoadError(error: MaxError) {
        FAdsLogger.logger.log("load error %s after %s ms", error, SystemClock.elapsedRealtime() - requestStart)
    }

    @JvmStatic
    fun reportLoadResult(context: Context?, loaded: Boolean, error: String?) {
        FAdsLogger.logger.log("load result: %s %s", loaded, error ?: "")
    }
}

/** Sets one local extra parameter on a MAX ad view. */
fun interface LocalExtraSetter {
    fun set(key: String, value: Any?)
}

object BannerFormat {
    /** Adaptive banners are BANNER format too; they differ only by the local extra. */
    fun getAdFormat(adaptive: Boolean): MaxAdFormat = MaxAdFormat.BANNER

    @JvmStatic
    fun applyLocalExtras(flags: FeatureFlags, config: FAdsConfig, setter: LocalExtraSetter) {
        // A banner is adaptive only when both the user flag and the config flag are enabled.
        val adaptive = flags.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER) &&
            flags.isEnabled(Feature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG)
        setter.set("adaptive_banner", adaptive.toString())
        // The width is set only when the config has a banner size.
        config.bannerSize?.let { setter.set("adaptive_banner_width", it.widthDp) }
    }
}

/**
 * The time left until a banner refresh: refreshTime ms (or the fallback when that is 0) from the
 * last restart.
 */
class RefreshTimer(private val fallback: Long, private val refreshTime: Long) {
    /**
     * The countdown starts when the timer is constructed, so no restart() is needed for the first
     * interval.
     */
    private var start = SystemClock.elapsedRealtime()

    fun restart() {
        start = SystemClock.elapsedRealtime()
    }

    fun getTimeout(): Long {
        val interval = if (refreshTime > 0) refreshTime else fallback
        // For example, with refreshTime 0, a fallback of 30000 and 10000 ms elapsed, the result is
        // 20000. Once the interval has passed, the result is clamped to 0.
        return maxOf(0L, interval - (SystemClock.elapsedRealtime() - start))
    }
}
