/*
 * Covers what the facade stores and forwards for privacy and logging, and how it follows the
 * activity lifecycle. Consent and CCPA values are checked both in the "fads_storage_max"
 * preferences and in AppLovinPrivacySettings. Log levels are read back from each network SDK. The
 * lifecycle tests keep the ActivityController so they can pause or destroy the activity, then
 * check that banner refresh stops and that the facade starts again.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import android.os.Looper
import android.view.View
import com.applovin.sdk.AppLovinPrivacySettings
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager
import com.unity3d.ads.UnityAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrivacyLifecycleTest {
    /**
     * The controller is kept so a test can later drive pause, stop and destroy.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = controller.get()
    private val listener = RecordingListener()
    /**
     * Same preferences file the module writes to; mode 0 is private.
     */
    private val prefs = activity.getSharedPreferences("fads_storage_max", 0)

    @Test
    fun consentIsStoredAndHandedToMax() {
        startModule(activity, listener)
        // The default passed to getBoolean is the opposite of the expected value, so the check
        // fails if nothing was stored.
        for (granted in listOf(true, false)) {
            FAdsApplovinMax.grantConsent(activity, granted)
            idle()
            assertEquals(granted, prefs.getBoolean("fads_grant_consent", !granted))
            assertEquals(granted, AppLovinPrivacySettings.hasUserConsent(activity))
        }
    }

    @Test
    fun storedCcpaApplyOutlivesALaterFalse() {
        startModule(activity, listener)
        // A later false does not clear the stored true.
        FAdsApplovinMax.setCcpa(activity, true, true)
        FAdsApplovinMax.setCcpa(activity, false, true)
        idle()
        assertTrue(prefs.getBoolean("ccpa_apply", false))
        // Immediately after the calls, MAX's do-not-sell flag is still false. It becomes true only
        // after init runs again with the stored value.
        assertFalse(AppLovinPrivacySettings.isDoNotSell(activity))
        FAdsApplovinMax.init(activity, config(), null, "again")
        idle()
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity))
    }

    @Test
    fun logSwitchReachesTheNetworkSdksAndOnlyTurnsOn() {
        startModule(activity, listener)
        // Values before logging is turned on, in the order levels() returns them.
        assertEquals(listOf(false, 4, 7, InMobiSdk.LogLevel.NONE), levels())
        FAdsApplovinMax.setLogEnabled(true)
        idle()
        assertEquals(listOf(true, 0, 0, InMobiSdk.LogLevel.DEBUG), levels())
        // Turning logging off leaves debug mode on and leaves the SDK levels unchanged.
        FAdsApplovinMax.setLogEnabled(false)
        idle()
        assertTrue(FAdsApplovinMax.isDebugMode())
        assertEquals(listOf(true, 0, 0, InMobiSdk.LogLevel.DEBUG), levels())
    }

    /**
     * Order: Unity debug flag, ironSource logger level, Fyber log level, InMobi log level.
     */
    private fun levels() = listOf(UnityAds.getDebugMode(), IronSourceLoggerManager.getLogger().debugLevel,
        InneractiveAdManager.getLogLevel(), InMobiSdk.getLogLevel())

    @Test
    fun pausedBannerStopsRefreshingUntilResumed() {
        // Timer refresh every 5 s for a single banner view.
        startModule(activity, listener, config(listOf("BANNER_SINGLE_VIEW_TIMER_REFRESH"), ""","banner":{"refreshTime":5}"""))
        FAdsApplovinMax.setBannerEnabled(activity, true)
        FAdsApplovinMax.showBanner(activity, "menu", null)
        // Paused before idle(), so the banner's first refresh timer is set while ads are already
        // paused.
        FAdsApplovinMax.pauseAds()
        idle()
        listener.calls.clear()
        // 10 s spans two refresh periods, yet no request may fire while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(emptyList<String>(), listener.events("ad_banner_request"))
        FAdsApplovinMax.resumeAds(activity)
        // 6 s after resume is one 5 s period, so exactly one request is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf("FAdsEvent:ad_banner_request"), listener.events("ad_banner_request"))
    }

    @Test
    fun lastActivityGoneTearsDownAndTheFacadeStartsAgain() {
        startModule(activity, listener)
        FAdsApplovinMax.setBannerEnabled(activity, true)
        FAdsApplovinMax.showBanner(activity, "menu", null)
        idle()
        // Destroying the only activity must tear the module down and remove the banner container.
        controller.pause().stop().destroy()
        idle()
        assertFalse(FAdsApplovinMax.isModuleInitialized())
        assertNull(activity.window.decorView.findViewWithTag<View>("main_banner_container"))
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        val nextListener = RecordingListener()
        FAdsApplovinMax.setListener(nextListener)
        FAdsApplovinMax.init(next, config(), null, "again")
        FAdsApplovinMax.setBannerEnabled(next, true)
        FAdsApplovinMax.showBanner(next, "menu", null)
        // The old listener is cleared before idle(), so any callback it got after the swap would
        // show up below.
        listener.calls.clear()
        idle()
        assertTrue(FAdsApplovinMax.isModuleInitialized())
        // The new listener must see both init and a banner impression from the second activity.
        assertTrue("FAdsMaxInitialized" in nextListener.calls && "FAdsEvent:ad_banner_impression" in nextListener.calls)
        assertEquals(emptyList<String>(), listener.calls)
    }
}
