/*
 * Small MAX-module helpers around ad events and timing. AdsSession counts sessions in static
 * state. The background tracker and banner loader build params, pass them through
 * FAdsUtils.addCommonParams and send them to the listener. InterstitialGate,
 * InterstitialLoaderImpl and RewardedDelayHelperImpl compute skip decisions and delays, and
 * RewardedDelayHelperImpl reads the host value that RewardedSettingsImpl stores. RewardedLoader
 * shortens scheduled starts by the time already spent since markStarted.
 */
package usecases

import android.app.Activity
import android.os.SystemClock
import com.lanbezo.applovinmax.ActivityRunner
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsConfig
import com.lanbezo.applovinmax.FAdsConnection
import com.lanbezo.applovinmax.FAdsUtils
import com.lanbezo.applovinmax.PlatformBridge
import consent.RequestFactory
import features.FeatureFlags
import logging.FAdsLogger
import usecase.BackgroundTimeTrackingUseCase

/** The ad session: when it started and how many sessions this process has seen. */
class AdsSession private constructor() {
    /**
     * Process-wide state in the companion; the private setters mean only start changes it, and
     * nothing shown resets it.
     */
    companion object {
        var startTime = 0L
            private set
        var count = 0
            private set

        /**
         * Each call restarts the clock and raises the counter, so the first session logs as 1.
         */
        fun start(activity: Activity, config: FAdsConfig, flags: FeatureFlags) {
            startTime = SystemClock.elapsedRealtime()
            count++
            FAdsLogger.logger.log("ads session %s started", count)
        }
    }
}

/**
 * The MAX module's usecase.BackgroundTimeTrackingUseCase: an ad click (or a banner touch) that is
 * followed by the app going to the background and coming back is reported as
 * "ad_click_background" with the seconds away.
 */
class BackgroundTimeTrackingUseCaseImpl(
    private val listener: FAdsApplovinMaxListener?,
    private val flags: FeatureFlags,
    private val config: FAdsConfig
) : BackgroundTimeTrackingUseCase {
    /**
     * One pending click; stoppedAt stays 0 until the app first goes to the background after that
     * click.
     */
    private var clickEvent: String? = null
    private var stoppedAt = 0L

    override fun logEvent(eventName: String, params: HashMap<String, String>) {
        clickEvent = eventName
        // A new click resets stoppedAt, so a background that began before the click never counts.
        stoppedAt = 0L
    }

    override fun recordTouch(x: Float, y: Float) {
        if (clickEvent == null) clickEvent = "ad_banner_touch"
    }

    override fun onBackground() {
        // Only the first background after a click is stamped; later ones before the return keep
        // the earlier time.
        if (clickEvent != null && stoppedAt == 0L) stoppedAt = SystemClock.elapsedRealtime()
    }

    override fun onForeground() {
        val event = clickEvent ?: return
        // A return with no background since the click keeps the click pending.
        if (stoppedAt == 0L) return
        // Example: stopped at 2 000 ms and back at 47 900 ms gives seconds = 45, because integer
        // division truncates.
        val params = hashMapOf("event" to event, "seconds" to ((SystemClock.elapsedRealtime() - stoppedAt) / 1000).toString())
        FAdsUtils.addCommonParams(params)
        listener?.FAdsEvent("ad_click_background", params, EventPriority.DEFAULT.value)
        // Cleared only after sending, so each click is reported at most once.
        clickEvent = null
        stoppedAt = 0L
    }
}

/** Reports the start of a fullscreen waterfall to the host as "ad_<format>_request". */
interface BannerLoader {
    fun onWaterfallStart(format: String, adUnit: String)
}

class BannerLoaderImpl(
    private val flags: FeatureFlags,
    private val config: FAdsConfig,
    private val bridge: PlatformBridge,
    private val listener: FAdsApplovinMaxListener?
) : BannerLoader {
    override fun onWaterfallStart(format: String, adUnit: String) {
        val params = hashMapOf("adUnit" to adUnit)
        // The connection type is added only when the bridge has an activity.
        bridge.getActivity()?.let { params["connection"] = FAdsConnection.getConnectionType(it, false) }
        FAdsUtils.addCommonParams(params)
        // Example: format "interstitial" sends "ad_interstitial_request".
        listener?.FAdsEvent("ad_${format}_request", params, EventPriority.DEFAULT.value)
    }
}

/** Sees every touch that reaches the banner container. */
interface BannerViewClickHandlerUseCase {
    fun onTouch(x: Float, y: Float)
}

class BannerViewClickHandlerUseCaseImpl(
    private val listener: FAdsApplovinMaxListener?,
    private val flags: FeatureFlags,
    private val config: FAdsConfig
) : BannerViewClickHandlerUseCase {
    override fun onTouch(x: Float, y: Float) {
        FAdsLogger.logger.log("banner touch at %s,%s", x, y)
    }
}

/**
 * Whether an interstitial must wait: while it is off screen and was shown before, less than
 * delayMs since that show skips it. Mode 1 applies the delay only to the placement shown last.
 */
class InterstitialGate {
    /**
     * Every condition must hold to skip: lastShowTime 0 means never shown, in mode 1 a different
     * placement is not held back, and two null placements count as the same; e.g. delay 30 000
     * with a last show at 100 000 skips at 120 000 but not at 130 000, because the comparison is
     * strict.
     */
    fun shouldSkip(
        placement: String?, lastPlacement: String?, now: Long, lastShowTime: Long, delayMs: Long,
        notShowing: Boolean, mode: Int
    ): Boolean = notShowing && lastShowTime > 0 && now - lastShowTime < delayMs &&
        (mode != 1 || placement == lastPlacement)
}

/** When a fullscreen ad tries again after a failed load: 2, 4, 8 ... up to 64 s. */
interface InterstitialLoader {
    fun getRetryDelay(attempt: Int): Long
}

class InterstitialLoaderImpl(private val settings: RewardedSettings, private val config: FAdsConfig) : InterstitialLoader {
    /**
     * The attempt is clamped to 1..6 before shifting, so 0 or a negative value gives 2000 ms and
     * anything above 6 gives 64 000 ms; e.g. attempt 3 gives 1000 shl 3 = 8000.
     */
    override fun getRetryDelay(attempt: Int): Long = 1000L shl attempt.coerceIn(1, 6)
}

/** The delay between rewarded shows: the host's setting (seconds) if given, else the config's. */
interface RewardedDelayHelper {
    fun getRewardedDelay(): Long
}

class RewardedDelayHelperImpl(
    private val flags: FeatureFlags,
    private val config: FAdsConfig,
    private val settings: RewardedSettings
) : RewardedDelayHelper {
    /**
     * Only a positive setting wins, converted from seconds to ms as a Long; 0 or a negative value
     * falls back to config.rewardedDelay, e.g. 15 gives 15 000.
     */
    override fun getRewardedDelay(): Long = if (settings.getValue() > 0) settings.getValue() * 1000L else config.rewardedDelay
}

/** The host's rewarded setting (updateRewardedSettings). */
interface RewardedSettings {
    fun update(value: Int)
    fun getValue(): Int
}

class RewardedSettingsImpl : RewardedSettings {
    /**
     * 0 until update is called, which RewardedDelayHelperImpl treats as not set.
     */
    private var value = 0

    override fun update(value: Int) {
        this.value = value
    }

    override fun getValue(): Int = value
}

/**
 * Runs the delayed starts of the formats; a delay counts from the moment the loader was marked
 * started (the first MAX initialization), so time spent initializing is not waited twice.
 */
class RewardedLoader(private val runner: ActivityRunner, private val requestFactory: RequestFactory) {
    /**
     * 0 means markStarted has not run, and then delays are not shortened.
     */
    private var startedAt = 0L

    /**
     * Calling again moves the reference point forward.
     */
    fun markStarted() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun runDelayed(action: Function0<Unit>, delayMs: Long, tag: String) {
        // Example: a 10 000 ms delay asked for 4 000 ms after markStarted waits 6 000; once more
        // time than the delay has passed, the action is scheduled with 0.
        val waited = if (startedAt == 0L) 0L else SystemClock.elapsedRealtime() - startedAt
        FAdsLogger.logger.log("%s starts in %s ms", tag, maxOf(0L, delayMs - waited))
        runner.runDelayed(action, maxOf(0L, delayMs - waited))
    }
}
