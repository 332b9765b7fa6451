package com.lanbezo.admobmediation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdmobStartTest : AdmobTestBase() {
    @Test
    fun bundledConfigInitializesTheModule() {
        start(null)
        assertEquals(listOf("ad_initialized", "initialized"), calls.take(2))
        assertEquals("ok_cache", params["ad_initialized"]!!["state"])
        assertTrue(FAdsAdmob.isInit())
    }

    @Test
    fun malformedConfigReportsTheParseErrorAndStops() {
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
        assertTrue(first !== FAdsAdmob.getFAdsInstance())
    }
}
