/*
 * Checks the privacy, logging and utility settings of FAdsAdmob. Privacy choices are read back
 * from stored booleans and from the common network extras. rdp and npa in those extras carry the
 * CCPA and consent outcomes, and the InMobi consent is checked through a captured log. The other
 * tests cover the event filter, the Adjust token mapping, debug switches sent to other SDKs,
 * colour unpacking and deletion of the stored config file.
 */
package com.lanbezo.admobmediation

import e.AdNetworkExtras
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdmobSettingsTest : AdmobTestBase() {
    /**
     * A missing key or missing extras both count as 0.
     */
    private fun rdp() = AdNetworkExtras.commonExtras()?.getInt("rdp", 0) ?: 0

    @Test
    fun ccpaApplyIsStickyAndAnOptOutRestrictsProcessing() {
        start()
        // Applies CCPA with an opt-out, which stores the apply flag and sets rdp to 1.
        FAdsAdmob.setCCPA(activity, true, true); pump()
        assertTrue(FAdsUtils.readBool(activity, "ccpa_apply"))
        assertEquals(1, rdp())
        // An opt-in while CCPA still applies leaves rdp at 1.
        FAdsAdmob.setCCPA(activity, true, false); pump()
        assertEquals(1, rdp())
        // rdp goes back to 0 only when CCPA no longer applies.
        FAdsAdmob.setCCPA(activity, false, false); pump()
        assertEquals(0, rdp())
    }

    @Test
    fun consentIsStoredAndDecidesPersonalizedAds() {
        start()
        FAdsAdmob.grantConsent(activity, false); pump()
        assertFalse(FAdsUtils.readBool(activity, "fads_grant_consent"))
        // With consent refused, npa is "1"; granting consent removes the key instead of setting it
        // to another value.
        assertEquals("1", AdNetworkExtras.commonExtras()?.getString("npa"))
        // The InMobi consent is checked through its logcat output under the InMobiConsent tag.
        val inMobi = org.robolectric.shadows.ShadowLog.getLogsForTag("InMobiConsent").last().msg
        assertTrue(inMobi, "\"gdpr\":\"1\"" in inMobi)
        FAdsAdmob.grantConsent(activity, true); pump()
        assertTrue(FAdsUtils.readBool(activity, "fads_grant_consent"))
        assertNull(AdNetworkExtras.commonExtras()?.getString("npa"))
    }

    @Test
    fun eventFilterAppliesOnlyAfterInit() {
        // Before init there is no filter, so every event is logged.
        assertTrue(FAdsAdmob.shouldLogEvent("ad_quiet", "menu"))
        start(config(more = ""","filter_events":["ad_quiet"]"""))
        // The filter blocks only the events it lists.
        assertFalse(FAdsAdmob.shouldLogEvent("ad_quiet", "menu"))
        assertTrue(FAdsAdmob.shouldLogEvent("ad_loud", "menu"))
    }

    @Test
    fun adjustTokenNamesTheImpressionSentToAdjust() {
        // The token is set before start and has to carry over into the manager that start creates.
        FAdsAdmob.setAdjustEventToken("ad_interstitial_impression", "tok1")
        start()
        FAdsAdmob.fadsEnableInterstitial(activity, true); pump(3)
        FAdsAdmob.interstitialShow("t", "p"); pump()
        // The impression is sent to Adjust under the token, not under the event name.
        assertTrue("adjust:tok1" in calls)
    }

    @Test
    fun logSwitchesOnOnlyAndTabletFlagIsKept() {
        start()
        // setLog(false) after setLog(true) leaves logging on, which makes the switch one-way.
        FAdsAdmob.setLog(true); FAdsAdmob.setLog(false); FAdsAdmob.setTablet(true); pump()
        assertTrue(FAdsAdmob.isLog())
        assertTrue(FAdsAdmob.isTabletScreen(activity))
        assertTrue(com.unity3d.ads.UnityAds.getDebugMode())
        // Logging on also sets debug mode in Unity Ads and level 0 in the IronSource logger.
        assertEquals(0, com.ironsource.mediationsdk.logger.IronSourceLoggerManager.getLogger().debugLevel)
    }

    @Test
    fun colourComponentsReadAnOpaqueAlphaAs255() {
        // The packed int is read as alpha, red, green, blue; toInt() keeps the bit pattern even
        // though the Int is negative.
        assertArrayEquals(intArrayOf(255, 0x11, 0x22, 0x33), FAdsUtils.colorToComponents(0xFF112233.toInt()))
    }

    @Test
    fun clearCacheDeletesOnlyAStoredConfig() {
        start()
        // Writes a config under the file name that clearCache deletes.
        File(activity.filesDir, "FAdsConfigV4").writeText("{}")
        assertTrue(FAdsAdmob.clearCache(activity))
        // With the file gone, a second call returns false.
        assertFalse(FAdsAdmob.clearCache(activity))
    }
}
