/*
 * Checks what starting the module through FAdsApplovinMax reports: the init event and its state
 * field, the initialized callback, and the module flag. Each test first destroys the core, either
 * through startModule or by calling destroyAds directly, so no state from an earlier test carries
 * over.
 */
package com.lanbezo.applovinmax

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FAdsApplovinMaxStartTest {
    @Test
    fun initReportsTheConfigStateThenInitialized() {
        val activity = newActivity()
        val listener = RecordingListener()
        startModule(activity, listener, null)
        // The init event must arrive before the FAdsMaxInitialized callback, and nothing else may
        // be reported in between.
        assertEquals(listOf("FAdsEvent:ad_initialized", "FAdsMaxInitialized"), listener.calls)
        assertEquals("ok_cache", listener.params["FAdsEvent:ad_initialized"]!!["state"])
        assertTrue(FAdsApplovinMax.isModuleInitialized())
    }

    @Test
    fun unreadableConfigFallsBackToTheBundledOneAsPartDownloaded() {
        val listener = RecordingListener()
        // The unclosed brace makes the config unparsable, yet the module must still finish
        // starting.
        startModule(newActivity(), listener, "{not json")
        assertEquals("part_downloaded", listener.params["FAdsEvent:ad_initialized"]!!["state"])
        assertTrue(FAdsApplovinMax.isModuleInitialized())
    }

    @Test
    fun withoutListenerTheModuleCountsInitializedButStartsNoAds() {
        val activity = newActivity()
        FAdsApplovinMax.getCore().destroyAds(activity)
        FAdsApplovinMax.setBannerEnabled(activity, true)
        // With a null listener and the banner already enabled, the module is expected to count as
        // initialized but attach no banner container.
        FAdsApplovinMax.init(activity, config(), null, "t")
        idle()
        assertTrue(FAdsApplovinMax.isModuleInitialized())
        assertFalse(activity.window.decorView.findViewWithTag<android.view.View>("main_banner_container") != null)
    }
}
