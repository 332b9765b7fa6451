/*
 * Checks the AdMob rewarded format through FAdsAdmob in default and preloading modes. showRewarded
 * asserts the ready state before and after enabling and then shows one ad. Results are read from
 * the recorded listener calls in order. The test units "no-fill" and "r-no-show" make the load or
 * the show fail. A config flag decides whether a failed show still grants a fallback reward.
 */
package com.lanbezo.admobmediation

import com.google.android.gms.ads.rewarded.RewardedAdPreloader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdmobRewardedTest : AdmobTestBase() {
    private fun showRewarded(config: String) {
        start(config)
        // Before rewarded ads are enabled the state is ERROR, not NOT_CACHED.
        assertEquals(FAdsReadyState.READY_STATE_ERROR, FAdsAdmob.rewardedReadyStatus())
        FAdsAdmob.fadsEnableRewarded(activity, true)
        pump(3)
        assertEquals(FAdsReadyState.READY_STATE_LOADED, FAdsAdmob.rewardedReadyStatus())
        FAdsAdmob.rewardedShow("bonus", "level")
        pump(3)
    }

    private fun assertRewardedOnceThenReloaded() {
        // The "ad_rewarded_s" prefix picks up both the show event and the reward event.
        val shown = calls.filter { it == "startedFullscreen" || it == "shouldReward" || it.startsWith("ad_rewarded_s") || it == "ad_rewarded_close" }
        // The reward is reported once: the event first, then the listener callback, then the
        // close.
        assertEquals(listOf("ad_rewarded_show", "startedFullscreen", "ad_rewarded_shouldreward", "shouldReward", "ad_rewarded_close"), shown)
        // LOADED here shows that the next ad loaded after the close.
        assertEquals(FAdsReadyState.READY_STATE_LOADED, FAdsAdmob.rewardedReadyStatus())
    }

    @Test
    fun defaultModeRewardsOnceAndLoadsTheNextAd() {
        showRewarded(config())
        assertRewardedOnceThenReloaded()
    }

    @Test
    fun preloadingModeRewardsOnceAndLoadsTheNextAd() {
        showRewarded(config(rewarded = """{"settings":{"isAdmobPreloading":1}}"""))
        assertRewardedOnceThenReloaded()
    }

    @Test
    fun noFillStaysNotCachedAndShowsNothing() {
        // Only the rewarded unit is replaced, by the no-fill test unit.
        start(config(units = "\"b\", \"i\", \"no-fill\""))
        FAdsAdmob.fadsEnableRewarded(activity, true); pump(3)
        assertEquals(FAdsReadyState.READY_STATE_NOT_CACHED, FAdsAdmob.rewardedReadyStatus())
        FAdsAdmob.rewardedShow("bonus", "level"); pump()
        assertEquals(false, "shouldReward" in calls)
        pauseAndResume(); pump(20) // a load asked for during the retry delay must not stop the retries
        // Exactly two requests: the first one and one retry.
        assertEquals(2, calls.count { it == "ad_rewarded_request" })
    }

    @Test
    fun teardownDropsThePreloadedAd() {
        start(config(rewarded = """{"settings":{"isAdmobPreloading":1}}"""))
        FAdsAdmob.fadsEnableRewarded(activity, true); pump(3)
        // The preloader keys its ads by unit id, and "r" is the rewarded unit from the default
        // config.
        assertEquals(true, RewardedAdPreloader.isAdAvailable("r"))
        tearDown()
        // Teardown has to drop the preloaded ad and not leave it for a later manager.
        assertEquals(false, RewardedAdPreloader.isAdAvailable("r"))
    }

    @Test
    fun failedShowEndsTheFullscreenAndGivesTheFallbackRewardOnlyWhenTheConfigAsksForIt() {
        // Fallback 1 is paired with default mode and 0 with preloading, so each value is checked
        // once.
        for ((fallback, mode) in listOf(1 to "{}", 0 to """{"settings":{"isAdmobPreloading":1}}""")) {
            start(config(units = "\"b\", \"i\", \"r-no-show\"", rewarded = mode, more = ""","settings":{"isShouldRewardFallback":$fallback}"""))
            FAdsAdmob.fadsEnableRewarded(activity, true); pump(3)
            FAdsAdmob.rewardedShow("bonus", "level"); pump(3)
            assertEquals(listOf("startedFullscreen", "ad_rewarded_failtoplay", "endedFullscreen"),
                calls.filter { it == "ad_rewarded_failtoplay" || it.endsWith("Fullscreen") })
            // take(fallback * 2) keeps both entries when fallback is 1 and none when it is 0, so a
            // reward with the flag off fails the test.
            assertEquals(listOf("ad_rewarded_shouldreward_fallback", "shouldReward").take(fallback * 2),
                calls.filter { it == "shouldReward" || it.startsWith("ad_rewarded_shouldreward") })
            // Resets for the next iteration; the @After teardown covers the last one.
            tearDown(); calls.clear()
        }
    }
}
