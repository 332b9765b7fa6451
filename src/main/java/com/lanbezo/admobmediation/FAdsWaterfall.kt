/*
 * Keeps one start time per ad format in process-wide state, read from the elapsed-realtime clock
 * so wall-clock changes do not skew it. A set call has to come before the matching get or
 * calculate call; until then the start is 0 and the reported time is 0. setUpLatency writes the
 * caller's latency, and the serving adapter's latency when there is one, into the event params
 * map. The calculate and print methods only log.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import android.os.SystemClock
import com.google.android.gms.ads.ResponseInfo

/**
 * Waterfall timing per format: set*TimeWaterfall marks a request, get*LatencyWaterfall gives the
 * milliseconds since then, setUpLatency adds them (and the serving line item's latency) to the
 * event params.
 */
object FAdsWaterfall {
    class LineItemLatency(private val latencyMs: Long) {
        fun latencyMs(): Long = latencyMs
    }

    /**
     * Zero means the format has not been requested yet; each new set call overwrites the previous
     * start.
     */
    private var bannerStart = 0L
    private var interstitialStart = 0L
    private var rewardedStart = 0L
    private var eventListener: FAdsAdmobMediationListener? = null

    @JvmStatic fun setEventListener(listener: FAdsAdmobMediationListener?) { eventListener = listener }

    @JvmStatic fun setBannerTimeWaterfall() { bannerStart = SystemClock.elapsedRealtime() }
    @JvmStatic fun setInterstitialTimeWaterfall() { interstitialStart = SystemClock.elapsedRealtime() }
    @JvmStatic fun setRewardedTimeWaterfall() { rewardedStart = SystemClock.elapsedRealtime() }

    @JvmStatic fun getBannerLatencyWaterfall(): Long = since(bannerStart)
    @JvmStatic fun getInterstitialLatencyWaterfall(): Long = since(interstitialStart)
    @JvmStatic fun getRewardedLatencyWaterfall(): Long = since(rewardedStart)

    /**
     * Example: a start of 1000 with now at 1750 gives 750 ms; a start of 0 gives 0 instead of the
     * whole uptime.
     */
    private fun since(start: Long): Long = if (start == 0L) 0L else SystemClock.elapsedRealtime() - start

    @JvmStatic
    fun setUpLatency(listener: FAdsAdmobMediationListener?, info: ResponseInfo?, latencyMs: Long, params: HashMap<String, String>) {
        params["latency"] = latencyMs.toString()
        // The entry is added only when info has a loaded adapter response; otherwise any existing
        // lineitem_latency value is left as it is.
        extractLineItemLatency(info, 0L)?.let { params["lineitem_latency"] = it.latencyMs().toString() }
    }

    @JvmStatic
    fun calculateBannerTimeWaterfall(activity: Activity?, success: Boolean, error: String?) = logTime("banner", bannerStart, success, error)

    @JvmStatic
    fun calculateInterstitialTimeWaterfall(activity: Activity?, success: Boolean, error: String?) = logTime("interstitial", interstitialStart, success, error)

    @JvmStatic
    fun calculateRewardedTimeWaterfall(activity: Activity?, success: Boolean, error: String?) = logTime("rewarded", rewardedStart, success, error)

    private fun logTime(type: String, start: Long, success: Boolean, error: String?) {
        FAdsUtils.logIfDebug("$type waterfall ${since(start)} ms, " + if (success) "loaded" else "failed: $error")
    }

    /**
     * A negative adapter latency falls back to defaultMs, so -1 with a default of 0 gives 0; a
     * null info or no loaded adapter gives null.
     */
    @JvmStatic
    fun extractLineItemLatency(info: ResponseInfo?, defaultMs: Long): LineItemLatency? =
        info?.loadedAdapterResponseInfo?.let { LineItemLatency(it.latencyMillis.takeIf { ms -> ms >= 0 } ?: defaultMs) }

    @JvmStatic
    fun printWaterfallInfo(info: ResponseInfo?) {
        if (info == null) return
        // Logs every adapter in the waterfall, not only the one that served the ad.
        for (adapter in info.adapterResponses) {
            FAdsUtils.logIfDebug("waterfall: ${adapter.adSourceName} ${adapter.adSourceInstanceName} ${adapter.latencyMillis} ms")
        }
    }
}
