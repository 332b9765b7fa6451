/*
 * Module-wide helpers used around startup and teardown: event reporting, a once-per-install check,
 * activity tracking, privacy hand-off to MAX, process visibility, a registry of live ads,
 * placement naming and eCPM segmentation. EventReporter must be set up before anything is reported
 * through it, or those events are dropped. StartupCheck and FAdsActivityTracker both report
 * through EventReporter. AdsRegistry is a process-wide singleton whose clear() destroys every
 * registered ad. FAdsEcpmSegmentation keeps the chosen segment between calls until reset() is
 * called.
 */
package com.lanbezo.applovinmax

import com.lanbezo.admobmediation.EventPriority
import android.app.Activity
import android.app.ActivityManager
import com.applovin.sdk.AppLovinPrivacySettings
import features.FeatureFlags
import logging.FAdsLogger
import segmentation.SegmentedAdUnit

/** The module-wide event sink, set up at initialization and cleared on destroy. */
object EventReporter {
    /**
     * Held statically, so it outlives activities until reset() clears it.
     */
    private var listener: FAdsApplovinMaxListener? = null

    @JvmStatic
    fun setup(listener: FAdsApplovinMaxListener?, config: FAdsConfig?) {
        this.listener = listener
    }

    @JvmStatic
    fun reset() {
        listener = null
    }

    @JvmStatic
    fun report(event: String, params: HashMap<String, String>) {
        FAdsUtils.addCommonParams(params)
        // While no listener is set, before setup or after reset, the event is silently dropped.
        // Common params have still been added to the caller's map at that point.
        listener?.FAdsEvent(event, params, EventPriority.DEFAULT.value)
    }
}

/** A check run once per install, the first time the module starts. */
object StartupCheck {
    private const val KEY = "fads_startup_checked"

    /**
     * This stays true until run() stores the key.
     */
    @JvmStatic
    fun isNeeded(activity: Activity): Boolean = !FAdsUtils.getBoolean(activity, KEY)

    /** Records the check and reports the connection the app first started on. */
    @JvmStatic
    fun run(activity: Activity) {
        // The flag is stored before the report, so the check is marked done even if no listener
        // receives the event.
        FAdsUtils.putBoolean(activity, KEY, true)
        EventReporter.report("ad_first_start", hashMapOf("connection" to FAdsConnection.getConnectionType(activity, false)))
    }
}

/** With the config's startup task on, reports "ad_startup_task" once the activity has settled. */
object FAdsStartupTask {
    @JvmStatic
    fun run(activity: Activity, runner: ActivityRunner, listener: FAdsApplovinMaxListener?) {
        // A 0 ms delay posts the report to run later instead of inline.
        runner.runDelayed({
            val params = hashMapOf("connection" to FAdsConnection.getConnectionType(activity, false))
            FAdsUtils.addCommonParams(params)
            // This goes straight to the listener it is given rather than through EventReporter, so
            // it does not depend on EventReporter.setup.
            listener?.FAdsEvent("ad_startup_task", params, EventPriority.DEFAULT.value)
        }, 0L)
    }
}

/** Reports the start of the activities the config names as tracked. */
object FAdsActivityTracker {
    fun onActivityStarted(activity: Activity, tracked: List<String>?, flags: FeatureFlags) {
        val name = activity.javaClass.simpleName
        // The match is on the exact simple class name. A null list tracks nothing.
        if (tracked != null && name in tracked) {
            EventReporter.report("ad_activity_started", hashMapOf("activity" to name))
        }
    }
}

/** Hands the current privacy state to MAX before any ad loads. */
object FAdsMediationSetup {
    @JvmStatic
    fun apply(activity: Activity, config: FAdsConfig) {
        AppLovinPrivacySettings.setHasUserConsent(FAdsPrivacyStore.isConsentAgree(), activity)
        // "Do not sell" is set only when CCPA applies and the user opted out; otherwise it is
        // false.
        AppLovinPrivacySettings.setDoNotSell(config.isCcpaApplied && config.isCcpaOptOut, activity)
    }
}

/** The activity's screen, as the event tracker reports it. */
class FAdsScreenHelper(activity: Activity) {
    val widthDp: Float = FAdsUtils.getScreenWidthDp(activity)
}

object AppVisibility {
    /** True while the app's process is at foreground importance. */
    @JvmStatic
    fun isForeground(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // Lower importance values mean more important processes, so <= counts
        // IMPORTANCE_FOREGROUND and anything above it.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}

/** Every live MAX ad object of the module, destroyed together on teardown. */
class AdsRegistry private constructor() {
    /**
     * A copy-on-write list lets clear() iterate a snapshot while a destroy() call registers or
     * unregisters ads without a concurrent-modification failure.
     */
    private val ads = java.util.concurrent.CopyOnWriteArrayList<Destroyable>()

    fun interface Destroyable {
        fun destroy()
    }

    fun register(ad: Destroyable) {
        // addIfAbsent compares by equals, so registering the same object twice keeps one entry.
        ads.addIfAbsent(ad)
    }

    fun unregister(ad: Destroyable) {
        ads.remove(ad)
    }

    fun clear() {
        ads.forEach { it.destroy() }
        ads.clear()
    }

    companion object {
        private val instance = AdsRegistry()

        @JvmStatic
        fun getInstance(): AdsRegistry = instance
    }
}

/** Resolves the placement a fullscreen ad is shown under ("default" when none is given). */
class AdPlacementHelper(activity: Activity, private val flags: FeatureFlags, private val config: FAdsConfig) {
    /**
     * Both null and "" resolve to "default"; any other value is returned unchanged.
     */
    fun resolve(placement: String?): String = if (placement.isNullOrEmpty()) "default" else placement
}

/**
 * Interstitial segmentation by eCPM: the config's segmented interstitial ad units, and the one of
 * the user's segment (the floor config), which is picked once until reset.
 */
class FAdsEcpmSegmentation(activity: Activity, private val config: FAdsConfig) {
    private var floor: SegmentedAdUnit? = null

    fun getAdUnits(): List<String> = config.adUnitSegmentation.interstitialAdUnits.map { it.adUnit }

    fun getFloorConfig(): SegmentedAdUnit? {
        if (floor == null) {
            // The first unit whose segment equals config.segment wins. With no match, floor stays
            // null and the search runs again on the next call.
            floor = config.adUnitSegmentation.interstitialAdUnits.firstOrNull { it.segment == config.segment }
        }
        return floor
    }

    fun reset() {
        FAdsLogger.logger.log("segmentation reset")
        // After the reset, the next getFloorConfig() call re-reads the config and segment.
        floor = null
    }
}
