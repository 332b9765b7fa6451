/*
 * Gives the FAdsAdmob tests one harness. start builds an activity, sets a recording listener and
 * initializes the module with a JSON config. The listener appends each call name to calls and
 * keeps that call's most recent params. pump advances the paused main looper by simulated seconds,
 * which is how loads, retries and timers come to run. tearDown takes the activity through destroy,
 * which is expected to tear the module down too.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import android.os.Looper
import android.view.View
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts the module through FAdsAdmob and records every listener call. */
abstract class AdmobTestBase {
    /**
     * Names in arrival order. Immediate and Adjust events carry a "now:" or "adjust:" prefix, so
     * they stay apart from plain events.
     */
    val calls = mutableListOf<String>()
    /**
     * Only the most recent params per name are kept; an event that happens again replaces the
     * earlier map.
     */
    val params = HashMap<String, HashMap<String, String>>()
    private var controller: ActivityController<Activity>? = null
    /**
     * Throws before start and after tearDown.
     */
    val activity: Activity get() = controller!!.get()

    val listener = object : FAdsAdmobMediationListener {
        override fun FAdsEvent(eventName: String, params: HashMap<String, String>, priority: Int) = record(eventName, params)
        override fun FAdsEventImmediately(eventName: String, params: HashMap<String, String>, priority: Int) = record("now:$eventName", params)
        override fun FAdsEventImmediatelyAdjust(eventName: String, params: HashMap<String, String>, priority: Int) = record("adjust:$eventName", params)
        override fun FAdsAdMobInitialized() = record("initialized")
        override fun FAdsBannerPosition(banner: View, width: Int, height: Int) = record("bannerPosition")
        override fun FAdsStartedFullscreen() = record("startedFullscreen")
        override fun FAdsEndedFullscreen() = record("endedFullscreen")
        override fun FAdsShouldReward() = record("shouldReward")
    }

    /**
     * Stores a copy of the params, so the module changing its map afterwards cannot alter what was
     * recorded.
     */
    private fun record(name: String, p: HashMap<String, String> = HashMap()) {
        calls.add(name)
        params[name] = HashMap(p)
    }

    fun pauseAndResume() {
        // Pause then resume is how tests ask for a load while a retry delay is running.
        controller!!.pause().resume()
    }

    /**
     * idleFor advances the simulated clock and runs every task that falls due, so delayed work
     * runs in order.
     */
    fun pump(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun start(config: String? = config()) {
        // Every start replaces the controller with a new activity.
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        FAdsAdmob.setListener(listener)
        pump() // setListener is posted; initializeConfig parses at once
        FAdsAdmob.initializeConfig(activity, config, null, "A")
        pump()
    }

    @After
    fun tearDown() {
        // Calls are null-safe, so a test that already tore down, or never started, can reach
        // @After safely.
        controller?.pause()?.stop()?.destroy()
        controller = null
        // Lets destroy-time work finish before the next test.
        pump()
    }

    companion object {
        /**
         * units has to split on commas into at least three parts, and destructuring takes the
         * first three. Each part is inserted into the JSON as written, so callers pass them
         * quoted. more goes inside the ads object and has to start with a comma.
         */
        fun config(banner: String = "{}", inter: String = "{}", rewarded: String = "{}", more: String = "", units: String = "\"b\", \"i\", \"r\"") =
            units.split(",").map { it.trim() }.let { (b, i, r) ->
                """{"ads":{"bannerAdUnit":$b,"interstitialAdUnit":$i,"rewardedAdUnit":$r,"banner":$banner,"interstitial":$inter,"rewarded":$rewarded$more}}"""
            }
    }
}
