/*
 * Checks the AdMob interstitial through FAdsAdmob using the base class harness. Each test starts
 * the module, enables interstitials and pumps three seconds so the first load can finish. Outcomes
 * are read from the order of recorded listener calls and from interstitialReadyStatus. The test ad
 * units "no-fill" and "i-no-show" are expected to fail the load or the show. Config switches
 * select the preloading mode and the delays measured from earlier fullscreen ads.
 */
package com.lanbezo.admobmediation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdmobInterstitialTest : AdmobTestBase() {
    /**
     * Three seconds gives the first load time to be requested and cached.
     */
    private fun enable(config: String) {
        start(config)
        FAdsAdmob.fadsEnableInterstitial(activity, true)
        pump(3)
    }

    private fun showAndClose() {
        // One second is enough for the show, impression and close to be recorded.
        FAdsAdmob.interstitialShow("level_end", "level")
        pump()
    }

    @Test
    fun defaultModeLoadsShowsAndReportsRevenue() {
        // Before the module starts, the ready state is ERROR rather than NOT_CACHED.
        assertEquals(FAdsReadyState.READY_STATE_ERROR, FAdsAdmob.interstitialReadyStatus())
        enable(config())
        assertEquals(FAdsReadyState.READY_STATE_LOADED, FAdsAdmob.interstitialReadyStatus())
        showAndClose()
        // Only interstitial events and the fullscreen start are kept, so listener calls from other
        // formats don't affect the order check.
        val shown = calls.filter { it == "startedFullscreen" || it.startsWith("ad_interstitial_") }
        assertEquals(listOf("ad_interstitial_request", "ad_interstitial_cached", "ad_interstitial_show", "startedFullscreen",
            "ad_interstitial_impression", "ad_interstitial_close"), shown)
        // One impression adds 0.005 to the lifetime revenue.
        assertEquals(0.005, FAdsAdmob.getLTVRevenue(activity), 1e-9)
        // After a close, the next ad loads within 16 seconds.
        pump(16)
        assertEquals(FAdsReadyState.READY_STATE_LOADED, FAdsAdmob.interstitialReadyStatus())
    }

    @Test
    fun preloadingModeShowsFromThePoolAndRefillsIt() {
        // Preloading mode shows from a pool and must still report the same core events.
        enable(config(inter = """{"settings":{"isAdmobPreloading":1}}"""))
        assertEquals(FAdsReadyState.READY_STATE_LOADED, FAdsAdmob.interstitialReadyStatus())
        showAndClose()
        assertTrue(calls.containsAll(listOf("startedFullscreen", "ad_interstitial_impression", "ad_interstitial_close")))
        // The pool is refilled after the show, so the state is LOADED again.
        assertEquals(FAdsReadyState.READY_STATE_LOADED, FAdsAdmob.interstitialReadyStatus())
    }

    @Test
    fun noFillFailsAndStaysNotCached() {
        // Only the interstitial unit is replaced, by the no-fill test unit.
        enable(config(units = "\"b\", \"no-fill\", \"r\""))
        assertTrue("ad_interstitial_failed" in calls)
        assertEquals(FAdsReadyState.READY_STATE_NOT_CACHED, FAdsAdmob.interstitialReadyStatus())
        FAdsAdmob.interstitialShow("t", "p"); pump()
        // Showing with nothing cached must not start a fullscreen.
        assertTrue("startedFullscreen" !in calls)
        pauseAndResume(); pump(20) // a load asked for during the back-off must not stop the retries
        // Exactly two requests: the first one and a single retry, with no extra request from the
        // resume.
        assertEquals(2, calls.count { it == "ad_interstitial_request" })
    }

    @Test
    fun readyStateHoldsBackWithinTheInterstitialAndRewardedDelays() {
        // Both delays are 30 seconds: one after the previous interstitial, one after a rewarded
        // ad.
        enable(config(more = ""","delayInterstitialInterstitial":30,"delayRewardedInterstitial":30"""))
        FAdsAdmob.fadsEnableRewarded(activity, true); pump(3)
        showAndClose(); pump(16)
        // 16 seconds after the close, the interstitial delay still holds.
        assertEquals(FAdsReadyState.READY_STATE_DELAY_INTERSTITIAL, FAdsAdmob.interstitialReadyStatus())
        pump(30)
        FAdsAdmob.rewardedShow("t", "p"); pump()
        // Once 30 seconds have passed the interstitial delay is over, but a rewarded show starts
        // the rewarded delay.
        assertEquals(FAdsReadyState.READY_STATE_DELAY_REWARDED, FAdsAdmob.interstitialReadyStatus())
    }

    @Test
    fun failedShowIsReportedAndTheNextAdLoads() {
        enable(config(units = "\"b\", \"i-no-show\", \"r\""))
        showAndClose()
        // The failed-show event name is matched only by its prefix.
        assertTrue(calls.any { it.startsWith("ad_interstitial_failto") })
        assertEquals(false, "ad_interstitial_impression" in calls)
        pump(16)
        // A failed show still leads to a second load.
        assertEquals(2, calls.count { it == "ad_interstitial_request" })
    }

    @Test
    fun failedShowEndsTheFullscreenInBothModes() {
        for (inter in listOf("{}", """{"settings":{"isAdmobPreloading":1}}""")) {
            // Each mode starts from a torn-down module with an empty call list.
            tearDown(); calls.clear()
            enable(config(inter = inter, units = "\"b\", \"i-no-show\", \"r\""))
            showAndClose()
            // Passing the mode JSON as the message shows which mode failed. A failed show must
            // still end the fullscreen it started.
            assertEquals(inter, listOf("startedFullscreen", "endedFullscreen"), calls.filter { it.endsWith("Fullscreen") })
        }
    }
}
