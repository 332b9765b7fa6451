/*
 * Two banner helpers. DelayHelperImpl turns the config's delay settings into the wait before each
 * refresh, and ExpandedUseCaseImpl times a banner's expansion and collapse and reports both as
 * events. BaseBannerAd passes every load answer to onLoadResult and calls getRefreshDelay when it
 * schedules a refresh.
 */
package bannerusecases

import android.os.SystemClock
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsConfig
import features.FeatureFlags

/**
 * How long a banner stays before the next request: the manual delays' show time when they are
 * on, else the dynamic delays' current time, else the config's refresh time. Dynamic delays grow
 * by their step after a failure and shrink by it after a load, within min..max.
 */
interface DelayHelper {
    fun getRefreshDelay(): Long
    fun onLoadResult(loaded: Boolean)
}

class DelayHelperImpl(private val config: FAdsConfig) : DelayHelper {
    /**
     * The current dynamic show time in seconds; while it is null, defaultTime is used.
     */
    private var dynamicTime: Double? = null

    override fun getRefreshDelay(): Long {
        val manual = config.bannerManualDelays
        // Manual delays win over dynamic ones, although onLoadResult keeps moving dynamicTime even
        // while it is unused.
        if (manual != null && manual.isDelaysEnabled()) return manual.timeToShow
        val dynamic = config.dynamicDelays
        // Seconds to ms: 30.0 s gives 30000.
        if (dynamic != null && dynamic.isOn) return ((dynamicTime ?: dynamic.defaultTime) * 1000).toLong()
        return config.refreshTime
    }

    override fun onLoadResult(loaded: Boolean) {
        val dynamic = config.dynamicDelays ?: return
        if (!dynamic.isOn) return
        val current = dynamicTime ?: dynamic.defaultTime
        // With default 30, step 5 and range 10..60, a load gives 25 and a failure after that gives
        // 30 again; repeated loads stop at 10.
        dynamicTime = (if (loaded) current - dynamic.step else current + dynamic.step).coerceIn(dynamic.minTime, dynamic.maxTime)
    }
}

/** Reports a banner's expansion and, with its duration, its collapse. */
interface ExpandedUseCase {
    fun onExpanded(listener: FAdsApplovinMaxListener?, params: HashMap<Any?, Any?>)
    fun onCollapsed(listener: FAdsApplovinMaxListener?, params: HashMap<Any?, Any?>)
    fun isExpanded(): Boolean
}

class ExpandedUseCaseImpl(private val flags: FeatureFlags, private val config: FAdsConfig) : ExpandedUseCase {
    /**
     * The elapsedRealtime of the expansion; 0 means not expanded.
     */
    private var expandedAt = 0L

    override fun onExpanded(listener: FAdsApplovinMaxListener?, params: HashMap<Any?, Any?>) {
        expandedAt = SystemClock.elapsedRealtime()
        listener?.FAdsEvent("ad_banner_expanded", params, EventPriority.DEFAULT.value)
    }

    override fun onCollapsed(listener: FAdsApplovinMaxListener?, params: HashMap<Any?, Any?>) {
        // Copied, so the duration key never lands in the caller's map.
        val event = HashMap(params)
        // Whole seconds, rounded down; a collapse without an earlier expansion carries no
        // duration.
        if (expandedAt > 0) event["duration"] = ((SystemClock.elapsedRealtime() - expandedAt) / 1000).toString()
        expandedAt = 0L
        listener?.FAdsEvent("ad_banner_collapsed", event, EventPriority.DEFAULT.value)
    }

    override fun isExpanded(): Boolean = expandedAt > 0
}
