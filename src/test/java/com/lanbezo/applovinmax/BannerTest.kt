/*
 * Checks the AppLovin MAX banner through FAdsApplovinMax. Each test starts the module with a list
 * of feature names and extra JSON, enables and shows the banner, and then examines the container
 * found by its tag. Ad views are read from the container's MaxAdView children, and the one shown
 * is the single visible view. Timing tests advance the paused looper by simulated seconds and
 * compare the banner events the listener recorded.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.ads.MaxAdView
import com.lanbezo.admobmediation.FAdsCustomBannerViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    /**
     * One activity per test instance; another is created only to test moving the banner.
     */
    private val activity = newActivity()
    private val listener = RecordingListener()

    /**
     * Each call starts the module again with the given features, so one test can show a second
     * banner with a different config.
     */
    private fun showBanner(features: List<String>, extra: String = ""): FAdsCustomBannerViewGroup {
        startModule(activity, listener, config(features, extra))
        FAdsApplovinMax.setBannerEnabled(activity, true)
        FAdsApplovinMax.showBanner(activity, "menu", null)
        idle()
        return activity.window.decorView.findViewWithTag("main_banner_container")
    }

    /**
     * Only MaxAdView children count; blocker views or other children are left out.
     */
    private fun adViews(container: FAdsCustomBannerViewGroup) =
        (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<MaxAdView>()

    /**
     * single() throws unless exactly one view is visible, so this also checks that only one ad
     * shows at a time.
     */
    private fun shownAdUnit(container: FAdsCustomBannerViewGroup) = adViews(container).single { it.visibility == View.VISIBLE }.adUnitId

    /**
     * Moves the simulated clock forward and runs the timers that fall due.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun defaultBannerShowsAtTheBottomCentreAndHides() {
        val container = showBanner(emptyList())
        // Without layout features, the container sits at the bottom, centred horizontally.
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (container.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals("b1", shownAdUnit(container))
        // The default mode leaves refreshing to the SDK.
        assertTrue(adViews(container).single().isAutoRefreshEnabled)
        assertEquals(listOf("FAdsEvent:ad_banner_cached", "FAdsEvent:ad_banner_impression"), listener.events("ad_banner"))
        assertTrue("FAdsBannerPosition" in listener.calls)
        FAdsApplovinMax.hideBanner()
        idle()
        assertEquals(View.GONE, adViews(container).single().visibility)
        FAdsApplovinMax.setBannerEnabled(activity, false)
        idle()
        // Disabling detaches the container and removes its ad views.
        assertEquals(null, container.parent)
        assertTrue(adViews(container).isEmpty())
    }

    @Test
    fun heightQueriesKeepTheBannerAndAdaptiveNeedsBothFlags() {
        val container = showBanner(listOf("MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG"))
        val view = adViews(container).single()
        // Asking for the height gives 50 and must not replace the ad view.
        assertEquals(50, FAdsApplovinMax.getBannerHeight(activity))
        idle()
        assertTrue(view === adViews(container).single())
        // The config flag alone does not make the banner adaptive.
        assertFalse(FAdsApplovinMax.isAdaptiveBanner())
        val adaptive = showBanner(listOf("MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG", "MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER"))
        assertTrue(FAdsApplovinMax.isAdaptiveBanner())
        // With both flags the banner is adaptive and fills the parent's width.
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, adaptive.layoutParams.width)
    }

    @Test
    fun disabledBannerIsNotBuiltOnShow() {
        // The banner is never enabled, so the show must build no container.
        startModule(activity, listener)
        FAdsApplovinMax.showBanner(activity, "menu", null)
        idle()
        assertEquals(null, activity.window.decorView.findViewWithTag<View>("main_banner_container"))
    }

    @Test
    fun singleViewReloadsAfterTheRefreshTime() {
        val container = showBanner(listOf("BANNER_SINGLE_VIEW_TIMER_REFRESH"), ""","banner":{"refreshTime":5}""")
        // In timer mode the SDK's own refresh is switched off.
        assertFalse(adViews(container).single().isAutoRefreshEnabled)
        listener.calls.clear()
        // refreshTime is 5 seconds, so nothing happens at 4 seconds.
        pass(4)
        assertEquals(emptyList<String>(), listener.events("ad_banner"))
        // By 6 seconds one full reload cycle has been recorded.
        pass(2)
        assertEquals(listOf("FAdsEvent:ad_banner_request", "FAdsEvent:ad_banner_cached", "FAdsEvent:ad_banner_impression"),
            listener.events("ad_banner"))
    }

    @Test
    fun twoViewsSwapTheHiddenViewInOnRefresh() {
        val container = showBanner(listOf("BANNER_TWO_VIEWS_TIMER_REFRESH"), ""","banner":{"refreshTime":5}""")
        val first = adViews(container).single { it.visibility == View.VISIBLE }
        // After 6 seconds a different view is visible and both views stay in the container.
        pass(6)
        val second = adViews(container).single { it.visibility == View.VISIBLE }
        assertTrue(first !== second)
        assertEquals(2, adViews(container).size)
    }

    @Test
    fun extraWaterfallLoadsEveryModelAndShowsOne() {
        val container = showBanner(listOf("BANNER_EXTRA_WF"), ""","banner":{"extraAdUnits":["b_extra"]}""")
        // Each model gets its own view, in config order: the main unit, then the extra one.
        assertEquals(listOf("b1", "b_extra"), adViews(container).map { it.adUnitId })
        assertEquals(1, adViews(container).count { it.visibility == View.VISIBLE })
        // Only one impression is reported, for the one view shown.
        assertEquals(1, listener.events("ad_banner_impression").size)
    }

    @Test
    fun cascadeFloorMovesPastAFloorWithoutFill() {
        val container = showBanner(listOf("IS_BANNER_CASCADE_FLOOR"), ""","banner":{"cascadeFloors":["b_no_fill","b_floor2"]}""")
        // "b_no_fill" fails, so the cascade goes on to "b_floor2" and shows it.
        assertEquals("b_floor2", shownAdUnit(container))
        // One failed request, then a request that succeeds, then a single impression.
        assertEquals(listOf("FAdsEvent:ad_banner_request", "FAdsEvent:ad_banner_failed", "FAdsEvent:ad_banner_request", "FAdsEvent:ad_banner_cached",
            "FAdsEvent:ad_banner_impression"), listener.events("ad_banner"))
    }

    @Test
    fun manualDelaysSetTheShowTimeAndRotateAdUnitsBySteps() {
        val container = showBanner(listOf("BANNER_SINGLE_VIEW_TIMER_REFRESH", "BANNER_MANUAL_DELAYS_AD_UNIT_ROTATION"),
            ""","banner":{"refreshTime":60,"manualDelays":{"isOn":1,"timeToShow":5,
               "adUnitRotation":[{"step":1,"isDefault":1},{"step":2,"adUnit":"b_rot"}]}}""")
        val shown = ArrayList<String>()
        repeat(4) { shown.add(shownAdUnit(container)); pass(5) }
        // Trace: shows 1 to 4 give b1, b_rot, b_rot, b1, so each step seems to count as shows of
        // its unit before the cycle starts over.
        assertEquals(listOf("b1", "b_rot", "b_rot", "b1"), shown)
    }

    @Test
    fun dynamicDelaysShortenTheShowTimeAfterALoad() {
        showBanner(listOf("BANNER_SINGLE_VIEW_TIMER_REFRESH"),
            ""","banner":{"manualDelays":{"isOn":0,"dynamicDelays":{"isOn":1,"defaultTime":10,"minTime":5,"step":4}}}""")
        listener.calls.clear()
        pass(5)
        // Nothing is requested at 5 seconds.
        assertEquals(emptyList<String>(), listener.events("ad_banner_request"))
        pass(2)
        // A single request lands by 7 seconds, before the 10 second default, so the shortened time
        // has been used.
        assertEquals(listOf("FAdsEvent:ad_banner_request"), listener.events("ad_banner_request"))
    }

    @Test
    fun blockedRectangleSwallowsTouchesOnlyForItsNetworks() {
        // The rectangle is 20 by 20 px from the top left and is limited to the network put in with
        // format.
        val rect = """{"key":"corner","startX":{"offset":0},"endX":{"offset":20},"startY":{"offset":0},"endY":{"offset":20},"networks":["%s"]}"""
        fun touch(network: String): Boolean {
            // A new module start and banner for each network being tried.
            val container = showBanner(listOf("BLOCK_BANNER_TOUCH_BY_ZONE"), ""","banner":{"blockedRectangles":[${rect.format(network)}]}""")
            val t = SystemClock.uptimeMillis()
            // The down at (5, 5) falls inside the rectangle.
            return container.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        }
        // A rectangle listed for admob does not block the AppLovin banner.
        assertFalse(touch("admob"))
        assertTrue(touch("applovin"))
        // The blocked touch is reported at once with the rectangle key as identity.
        assertEquals("corner", listener.params["FAdsEventImmediately:ad_sdk_data"]!!["identity"])
    }

    @Test
    fun edgeBlockersAreClampedToTheBannerAndReportTouches() {
        val container = showBanner(listOf("BLOCK_BANNER_TOUCH_SIZE", "BLOCK_BANNER_TOUCH_IS_NEED_BLOCK_ALL_NETWORK",
            "BLOCK_BANNER_TOUCH_TOP_SIZE"), ""","banner":{"blockerSizes":{"top":80}}""")
        val top = container.findViewWithTag<View>("fads_top")
        // The blocker is clamped to the banner's 50 px height.
        assertEquals(50, top.layoutParams.height)
        val t = SystemClock.uptimeMillis()
        top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // A touch on the blocker is reported with the blocker's tag as the zone.
        assertEquals("fads_top", listener.params["FAdsEventImmediately:ad_sdk_data"]!!["zone"])
    }

    @Test
    fun bannerMovesToTheActivityItIsShownOn() {
        val container = showBanner(emptyList())
        val next = newActivity()
        // Showing on another activity moves the existing container there instead of building a new
        // one.
        FAdsApplovinMax.showBanner(next, "game", null)
        idle()
        assertTrue(container.rootView === next.window.decorView)
    }
}
