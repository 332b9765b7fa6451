/*
 * Handles banner-side tracking. AdEventAggregator holds the impression and click counts, and
 * AdEventTracker forwards events to it, logs a summary on going to the background and uses the
 * click count to choose the reserve ad unit. NetworkInfoHelper finds the network that won a MAX
 * waterfall, WaterfallTracker remembers the last network shown, and AdFlags builds the flags
 * string of banner events.
 */
package tracking

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxNetworkResponseInfo
import com.lanbezo.applovinmax.ActivityRunner
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.applovinmax.FAdsConfig
import com.lanbezo.applovinmax.FAdsScreenHelper
import consent.RequestFactory
import features.Feature
import features.FeatureFlags
import logging.FAdsLogger

/** Counts the banner's impressions and clicks within the current foreground session. */
class AdEventAggregator(
    private val config: FAdsConfig,
    private val flags: FeatureFlags,
    private val screen: FAdsScreenHelper,
    private val requestFactory: RequestFactory
) {
    var impressions = 0
        private set
    var clicks = 0
        private set

    fun onImpression() { impressions++ }
    fun onClick() { clicks++ }

    /**
     * The summary goes through RequestFactory as an ad_session request carrying both counts and
     * the screen width in dp.
     */
    fun summary(): Map<String, String> = requestFactory.create(
        "ad_session", mapOf("impressions" to impressions.toString(), "clicks" to clicks.toString(), "width" to screen.widthDp.toString())
    )
}

/**
 * Tracks the banner's impressions and clicks. With click treatment on, a banner that has been
 * clicked loads from the reserve ad unit (when the config has one) for the rest of the session.
 */
class AdEventTracker(
    private val aggregator: AdEventAggregator,
    private val config: FAdsConfig,
    private val flags: FeatureFlags,
    private val runner: ActivityRunner,
    private val screen: FAdsScreenHelper,
    private val requestFactory: RequestFactory
) {
    /**
     * Starts as true, so the first move to the background logs a summary.
     */
    private var foreground = true

    fun onForeground() { foreground = true }

    fun onBackground() {
        // Only the change from foreground to background logs; a repeated onBackground call stays
        // silent.
        if (foreground) FAdsLogger.logger.log("banner session: %s", aggregator.summary())
        foreground = false
    }

    fun onImpression() = aggregator.onImpression()

    fun onClick() = aggregator.onClick()

    fun getClickTreatmentAdUnit(adUnit: String): String =
        if (flags.isEnabled(Feature.IS_CLICK_TREATMENT_FOR_BANNER) && aggregator.clicks > 0 && config.reserveAdUnit.isNotEmpty())
            config.reserveAdUnit else adUnit
}

/** Event priorities and flags for banner events, and the response that won a waterfall. */
class NetworkInfoHelper {
    /**
     * Both priorities return the DEFAULT value.
     */
    fun getRequestPriority(): Int = EventPriority.DEFAULT.value
    fun getCachedPriority(): Int = EventPriority.DEFAULT.value

    fun getWinningResponse(ad: MaxAd?): MaxNetworkResponseInfo? =
        ad?.waterfall?.networkResponses?.firstOrNull { it.adLoadState == MaxNetworkResponseInfo.AdLoadState.AD_LOADED }

    fun formatFlags(flags: AdFlags): String = flags.toString()
}

/** Remembers which network's banner is on screen. */
class WaterfallTracker {
    var lastShownNetwork: String = ""
        private set

    fun onNetworkShown(network: String) {
        lastShownNetwork = network
    }
}

/** The "flags" value of a banner event: bidding, segment, format and cached. */
class AdFlags private constructor(
    private val bidding: Boolean, private val segment: String, private val format: String, private val cached: Boolean
) {
    /**
     * For example, bidding on, segment "a", format BANNER and not cached give
     * bidding=1,segment=a,format=BANNER,cached=0.
     */
    override fun toString(): String = "bidding=${if (bidding) 1 else 0},segment=$segment,format=$format,cached=${if (cached) 1 else 0}"

    /**
     * Each setter returns the builder for chaining, and unset fields default to false or empty.
     */
    class Builder {
        private var bidding = false
        private var segment = ""
        private var format = ""
        private var cached = false

        fun bidding(bidding: Boolean) = apply { this.bidding = bidding }
        /**
         * A null segment becomes empty, so the flags string never prints null.
         */
        fun segment(segment: String?) = apply { this.segment = segment ?: "" }
        fun format(format: String) = apply { this.format = format }
        fun cached(cached: Boolean) = apply { this.cached = cached }
        fun build() = AdFlags(bidding, segment, format, cached)
    }
}
