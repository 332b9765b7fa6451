/*
 * Drives the AdMob banner through the FAdsAdmob entry points and checks what reaches the recording
 * listener and the view tree. Every test starts the module from a JSON config built by the base
 * class, enables the banner and shows it. Then it pumps the looper for simulated seconds so loads
 * and timers can run. The refresh mode (autorefresh, manual refresh, double views) is read from
 * the waterfallsStates value sent with ad_banner_cached. The last test builds
 * DefaultBannerStrategy straight from FAdsParams, with no module running.
 */
package com.lanbezo.admobmediation

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.lanbezo.admobmediation.banner.DefaultBannerStrategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdmobBannerTest : AdmobTestBase() {
    /**
     * The banner container is found by its tag in the decor view, so it is null whenever no banner
     * has been attached.
     */
    private fun container(): ViewGroup? = activity.window.decorView.findViewWithTag("main_banner_container")

    /**
     * Enabling has to come before bannerShow, and two seconds are pumped so the load and the
     * placement callback can both happen.
     */
    private fun showBanner(config: String): ViewGroup {
        start(config)
        FAdsAdmob.fadsEnableBanner(activity, true)
        FAdsAdmob.bannerShow(activity, "main", "level")
        pump(2)
        assertTrue("bannerPosition" in calls)
        return container()!!
    }

    /**
     * Counts loads so far. A count that grows after pumping shows that a timer reloaded the
     * banner.
     */
    private fun cachedCount() = calls.count { it == "ad_banner_cached" }

    @Test
    fun defaultModeShowsHidesAndRemovesTheBanner() {
        val banner = showBanner(config())
        // The default config has no manualDelays block, which gives autorefresh mode.
        assertEquals("autorefresh", params["ad_banner_cached"]!!["waterfallsStates"])
        assertTrue("ad_banner_impression" in calls)
        FAdsAdmob.bannerHide(); pump()
        assertEquals(View.GONE, banner.visibility)
        // Disabling removes the container from the view tree, not just hides it.
        FAdsAdmob.fadsEnableBanner(activity, false); pump()
        assertNull(container())
    }

    @Test
    fun aShowWhileDisabledShowsNothingAndAHeightQueryKeepsTheShownBanner() {
        start()
        FAdsAdmob.bannerShow(activity, "main", "level"); pump(2)
        // A show while the banner is disabled attaches nothing, and enabling later does not replay
        // that show.
        assertNull(container())
        FAdsAdmob.fadsEnableBanner(activity, true); FAdsAdmob.bannerShow(activity, "main", "level"); pump(2)
        val banner = container()!!
        // The height query gives 50 here and must not rebuild the banner, so the same container
        // instance stays attached.
        assertEquals(50, FAdsAdmob.fAdsApplyBannerHeight(activity)); pump()
        assertTrue(banner === container())
    }

    @Test
    fun singleViewModeReloadsAfterTheShowTime() {
        // isOn 1 with isDoubleViews 0 selects the single-view manual refresh mode.
        showBanner(config(banner = """{"manualDelays":{"isOn":1,"isDoubleViews":0}}"""))
        assertEquals("manual_refresh", params["ad_banner_cached"]!!["waterfallsStates"])
        val before = cachedCount()
        // Twenty seconds is assumed to cover at least one show period and the reload after it.
        pump(20)
        assertTrue(cachedCount() > before)
    }

    @Test
    fun twoViewsModeSwapsAfterTheShowTime() {
        // isDoubleViews 1 selects the two-view mode; 40 seconds are pumped so a swap can load a
        // new ad.
        showBanner(config(banner = """{"manualDelays":{"isOn":1,"isDoubleViews":1}}"""))
        assertEquals("double_views", params["ad_banner_cached"]!!["waterfallsStates"])
        val before = cachedCount()
        pump(40)
        assertTrue(cachedCount() > before)
    }

    @Test
    fun aNewAdUnitOrDelayModelRebuildsTheBanner() {
        showBanner(config())
        // Only the banner unit changes, to "b2"; the new load has to use it.
        FAdsAdmob.initializeConfig(activity, config(units = "\"b2\", \"i\", \"r\""), null, "A"); pump(2)
        assertEquals("b2", params["ad_banner_cached"]!!["adUnit"])
        // Keeps the unit but switches to manual delays, and the rebuilt banner has to report the
        // new mode.
        FAdsAdmob.initializeConfig(activity, config(banner = """{"manualDelays":{"isOn":1,"isDoubleViews":0}}"""), null, "A"); pump(2)
        assertEquals("manual_refresh", params["ad_banner_cached"]!!["waterfallsStates"])
    }

    @Test
    fun aTouchInABlockedZoneIsSwallowedAndReported() {
        // The zone covers 0 to 40 px from the left and top edges, for all networks.
        val zone = """{"key":"close","networks":["all"],"startX":{"anchor":"left","offset":0},"endX":{"anchor":"left","offset":40},"startY":{"anchor":"top","offset":0},"endY":{"anchor":"top","offset":40}}"""
        val banner = showBanner(config(more = ""","settings":{"blockedZones":[$zone]}"""))
        fun down(x: Float) = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 10f, 0)
        // A down at x=10, y=10 lies inside the zone, so it is intercepted and reported at once
        // with the zone key as identity.
        assertTrue(banner.onInterceptTouchEvent(down(10f)))
        assertEquals("close", params["now:ad_sdk_data"]!!["identity"])
        // x=200 is outside the zone, so the touch goes through.
        assertEquals(false, banner.onInterceptTouchEvent(down(200f)))
    }

    @Test
    fun strategyTakesANetworksOwnShowTimeElseTheConfigOnes() {
        val p = FAdsParams()
        p.setBannerShowTime(15_000); p.setBannerDelayLoad(5_000)
        // Per-network timeToShow is given in seconds, as a string, so "30" becomes 30_000 ms for
        // admob.
        p.addBannerMap(hashMapOf("admob" to hashMapOf("timeToShow" to "30")))
        val strategy = DefaultBannerStrategy(p)
        assertEquals(30_000L, strategy.getShowDelay("admob"))
        // A network with no entry falls back to the configured 15_000 ms show time.
        assertEquals(15_000L, strategy.getShowDelay("inmobi"))
        // The load delay comes from the config even for a network that has its own show time.
        assertEquals(5_000L, strategy.getLoadDelay("admob"))
    }
}
