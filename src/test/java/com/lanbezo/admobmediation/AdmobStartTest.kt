/*
 * Checks how the module starts and how it is torn down. Starting with a null config falls back to
 * the bundled one, while malformed JSON reports the parse error and stops before init. Teardown
 * destroys the last activity and should leave nothing initialized, so the next instance call
 * builds a new manager. A manager kept from before teardown can still be started again, and it
 * still counts revenue.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdmobStartTest : AdmobTestBase() {
    @Test
    fun bundledConfigInitializesTheModule() {
        // A null config makes the module use its bundled config.
        start(null)
        // The init event comes before the initialized callback, and both come first.
        assertEquals(listOf("ad_initialized", "initialized"), calls.take(2))
        // "ok_cache" is the state the bundled config path reports.
        assertEquals("ok_cache", params["ad_initialized"]!!["state"])
        assertTrue(FAdsAdmob.isInit())
    }

    @Test
    fun malformedConfigReportsTheParseErrorAndStops() {
        // Truncated JSON must fail in parsing, not later.
        start("{\"ads\": [")
        assertTrue(params["ad_initialized"]!!["state"]!!.startsWith("error_json_parse_"))
        assertFalse("initialized" in calls)
        assertFalse(FAdsAdmob.isInit())
    }

    @Test
    fun lastActivityDestroyedTearsDownAndTheNextCallBuildsANewManager() {
        start()
        val first = FAdsAdmob.getFAdsInstance()
        tearDown()
        assertFalse(FAdsAdmob.isInit())
        // After teardown a new manager is created, so references held from before are stale.
        assertTrue(first !== FAdsAdmob.getFAdsInstance())
    }

    @Test
    fun aManagerStartedAgainAfterTeardownCountsItsNewRevenue() {
        // Keeps the old manager across teardown to start it again by hand.
        start(); val m = FAdsAdmob.getFAdsInstance(); tearDown()
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The old manager gets the listener and a new activity before it is initialized again.
        m.setListener(listener); m.initialize(a, config(), null, "A"); pump()
        m.setInterstitialEnabled(a, true); pump(3); m.showInterstitialWithTags("t", "p"); pump(3)
        // Revenue is counted after the restart, so teardown must not leave the manager unable to
        // count.
        assertTrue(m.getReportedValue(a) > 0)
    }
}
