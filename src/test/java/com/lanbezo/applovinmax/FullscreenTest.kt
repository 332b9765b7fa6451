/*
 * Exercises interstitial and rewarded ads end to end through the facade. The start helper builds
 * the module from a config, sets which fullscreen formats are enabled, and clears the recorded
 * calls, so each assertion sees only what the test's own show calls cause. Ad unit names in the
 * configs choose the outcome: the tests expect names containing no_fill never to load and names
 * containing no_show to fail when shown. Time-based rules are driven by advancing the Robolectric
 * main looper clock.
 */
package com.lanbezo.applovinmax

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FullscreenTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own activity and listener.
     */
    private val activity = newActivity()
    private val listener = RecordingListener()

    /**
     * Both formats are enabled by default. A test turns one off to keep its events out of the
     * assertions.
     */
    private fun start(features: List<String> = emptyList(), extra: String = "", interstitial: Boolean = true, rewarded: Boolean = true) {
        startModule(activity, listener, config(features, extra))
        FAdsApplovinMax.setInterstitialEnabled(activity, interstitial)
        FAdsApplovinMax.setRewardedEnabled(activity, rewarded)
        idle()
        // Cleared after idle() so that init, request and first-cache events from setup are not
        // counted.
        listener.calls.clear()
    }

    @Test
    fun interstitialShowsAndIsRebuiltAfterClose() {
        start(rewarded = false)
        assertEquals(ReadyState.READY_STATE_LOADED, FAdsApplovinMax.getInterstitialState("level"))
        FAdsApplovinMax.showInterstitial("level", "2")
        idle()
        // The request and cached events after close show that a fresh ad is loaded as soon as the
        // shown one is dismissed.
        assertEquals(listOf("FAdsEvent:ad_interstitial_show", "FAdsEvent:ad_interstitial_impression", "FAdsEvent:ad_interstitial_close",
            "FAdsEvent:ad_interstitial_request", "FAdsEvent:ad_interstitial_cached"), listener.events("ad_interstitial"))
        // The sub-placement passed to showInterstitial ("2") must reach the impression event's
        // params unchanged.
        assertEquals("2", listener.params["FAdsEvent:ad_interstitial_impression"]!!["sub_placement"])
        assertEquals(1.0, FAdsApplovinMax.getInterstitialEcpm(activity), 1e-9)
        assertEquals(ReadyState.READY_STATE_LOADED, FAdsApplovinMax.getInterstitialState("level"))
    }

    @Test
    fun rewardedGrantsTheRewardAndIsRebuiltAfterClose() {
        start(interstitial = false)
        assertEquals(ReadyState.READY_STATE_LOADED, FAdsApplovinMax.getRewardedState())
        FAdsApplovinMax.showRewarded("bonus", null)
        idle()
        assertEquals(listOf("FAdsEvent:ad_rewarded_show", "FAdsEvent:ad_rewarded_impression", "FAdsEvent:ad_rewarded_shouldreward",
            "FAdsEvent:ad_rewarded_close", "FAdsEvent:ad_rewarded_cached"), listener.events("ad_rewarded"))
        // The reward callback must fire exactly once per show, alongside the shouldreward event.
        assertEquals(1, listener.calls.count { it == "FAdsShouldReward" })
        assertEquals(ReadyState.READY_STATE_LOADED, FAdsApplovinMax.getRewardedState())
    }

    @Test
    fun postBidInterstitialIsKeptAndLoadsItsNextAdAfterClose() {
        // With this feature on, both rounds must produce the same five events, so the kept ad
        // object is reloaded after every close.
        start(listOf("MEDIATION_POST_BID_INTERSTITIAL"), rewarded = false)
        repeat(2) {
            FAdsApplovinMax.showInterstitial("level", null)
            idle()
        }
        assertEquals(List(2) { listOf("FAdsEvent:ad_interstitial_show", "FAdsEvent:ad_interstitial_impression", "FAdsEvent:ad_interstitial_close",
            "FAdsEvent:ad_interstitial_request", "FAdsEvent:ad_interstitial_cached") }.flatten(), listener.events("ad_interstitial"))
    }

    @Test
    fun readyStatesFollowInitEnablingAndFill() {
        FAdsApplovinMax.getCore().destroyAds(activity)
        // Right after destroyAds, before any init, the state is expected to be UNAVAILABLE.
        assertEquals(ReadyState.READY_STATE_UNAVAILABLE, FAdsApplovinMax.getInterstitialState("p"))
        // The interstitial unit never fills and rewarded is disabled. Interstitial therefore stays
        // NOT_CACHED, and rewarded, being off, reads UNAVAILABLE.
        start(extra = ""","adUnits":{"interstitial":"i_no_fill","rewarded":"r1"}""", rewarded = false)
        assertEquals(ReadyState.READY_STATE_NOT_CACHED, FAdsApplovinMax.getInterstitialState("p"))
        assertEquals(ReadyState.READY_STATE_UNAVAILABLE, FAdsApplovinMax.getRewardedState())
    }

    @Test
    fun interstitialDelaysSkipUntilTheyPass() {
        // Device uptime past the rewarded-to-interstitial delay, as on a real device.
        pass(11)
        // Config sets 30 s between interstitials and 10 s from a rewarded show to the next
        // interstitial.
        start(extra = ""","interstitial":{"delay":30},"rewarded":{"toInterstitialDelay":10}""")
        FAdsApplovinMax.showInterstitial("level", null)
        idle()
        // The check uses a different placement ("menu") than the show, so the delay applies across
        // placements.
        assertEquals(ReadyState.READY_STATE_SKIPPED_BY_INTERSTITIAL_DELAY, FAdsApplovinMax.getInterstitialState("menu"))
        // 31 s is past the 30 s interstitial delay, so the state returns to LOADED.
        pass(31)
        assertEquals(ReadyState.READY_STATE_LOADED, FAdsApplovinMax.getInterstitialState("menu"))
        FAdsApplovinMax.showRewarded("bonus", null)
        idle()
        // A rewarded show starts the separate 10 s rewarded-to-interstitial delay.
        assertEquals(ReadyState.READY_STATE_SKIPPED_BY_REWARDED_DELAY, FAdsApplovinMax.getInterstitialState("menu"))
        // 11 s is past that 10 s delay.
        pass(11)
        assertEquals(ReadyState.READY_STATE_LOADED, FAdsApplovinMax.getInterstitialState("menu"))
    }

    /**
     * idleFor moves the Robolectric clock forward and runs every main-looper task that comes due,
     * including delayed reloads.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun cascadeTriesItsAdUnitsInOrder() {
        // Interstitial starts disabled so the cascade begins only after start() has cleared the
        // calls. The first unit never fills, the second fills, and the third must never be tried.
        start(listOf("IS_INTERSTITIAL_CASCADE_WF"), ""","interstitial":{"cascade":["i_no_fill_a","i_b","i_c"]}""", interstitial = false)
        FAdsApplovinMax.setInterstitialEnabled(activity, true)
        idle()
        assertEquals(listOf("ad_interstitial_failed i_no_fill_a", "ad_interstitial_cached i_b"),
            listener.calls.filter { it.endsWith("failed") || it.endsWith("cached") }.map { it.removePrefix("FAdsEvent:") + " " + listener.params[it]!!["adUnit"] })
    }

    @Test
    fun interstitialStandsInForAnUncachedRewardedWhenTheFlagSaysSo() {
        // The rewarded unit never fills, yet the state reads LOADED because this flag lets a
        // cached interstitial stand in.
        start(listOf("IS_AUTO_SHOW_INTER_REWARDED_NEEDED"), ""","adUnits":{"interstitial":"i1","rewarded":"r_no_fill"}""")
        assertEquals(ReadyState.READY_STATE_LOADED, FAdsApplovinMax.getRewardedState())
        FAdsApplovinMax.showRewarded("bonus", null)
        idle()
        assertEquals("rewarded_by:", listener.params["FAdsEvent:ad_interstitial_impression"]!!["sub_placement"])
    }

    @Test
    fun failedRewardedShowFallsBackToTheInterstitial() {
        // The rewarded unit loads but fails to show, which this flag turns into an interstitial
        // show.
        start(listOf("IS_SHOW_INTER_REWARDED_ON_FAIL"), ""","adUnits":{"interstitial":"i1","rewarded":"r_no_show"}""")
        FAdsApplovinMax.showRewarded("bonus", null)
        idle()
        // Only the first two rewarded events are compared, because later events depend on the
        // fallback.
        assertEquals(listOf("FAdsEvent:ad_rewarded_show", "FAdsEvent:ad_rewarded_failtoshow"), listener.events("ad_rewarded").take(2))
        assertEquals("rewardedOnFailShow", listener.params["FAdsEvent:ad_sdk_data"]!!["event"])
        // Exactly one interstitial impression proves the fallback showed once.
        assertEquals(1, listener.events("ad_interstitial_impression").size)
    }
}
