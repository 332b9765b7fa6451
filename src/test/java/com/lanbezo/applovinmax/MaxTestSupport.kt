/*
 * Shared helpers for the Robolectric tests. RecordingListener logs every facade callback as a
 * string key and keeps a copy of the event params. idle, newActivity and config build the inputs.
 * startModule destroys the core, sets the listener, calls init and drains the main looper, in that
 * order, so every test starts from a freshly initialized module.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.HashMap

/** Records every listener call as "name" or "name:event". */
class RecordingListener : FAdsApplovinMaxListener {
    /**
     * Keys in call order. Duplicates are kept, so counts and order can be asserted.
     */
    val calls = ArrayList<String>()
    /**
     * One map per key. A repeated event overwrites the earlier map.
     */
    val params = HashMap<String, Map<*, *>>()

    private fun add(name: String, event: String? = null, map: Map<*, *>? = null) {
        val key = if (event == null) name else "$name:$event"
        calls.add(key)
        // Copied because the caller may reuse or change its map after the callback returns.
        if (map != null) params[key] = HashMap(map)
    }

    override fun FAdsEvent(event: String, params: HashMap<*, *>, priority: Int) = add("FAdsEvent", event, params)
    override fun FAdsEventImmediately(event: String, params: HashMap<*, *>, priority: Int) = add("FAdsEventImmediately", event, params)
    /**
     * The Adjust variant records no params, so params has no entry for its keys.
     */
    override fun FAdsEventImmediatelyAdjust(event: String, params: HashMap<*, *>, priority: Int) = add("FAdsEventImmediatelyAdjust", event)
    override fun FAdsMaxInitialized() = add("FAdsMaxInitialized")
    override fun FAdsBannerPosition(container: View, widthPx: Int, heightPx: Int) = add("FAdsBannerPosition")
    /**
     * The ad type number goes in the event slot, giving keys such as "FAdsOnImpressionRevenue:1".
     */
    override fun FAdsOnImpressionRevenue(adType: Int, revenue: String) = add("FAdsOnImpressionRevenue", "$adType")
    override fun FAdsShouldReward() = add("FAdsShouldReward")
    override fun FAdsEndedFullscreen() = add("FAdsEndedFullscreen")
    /**
     * Matches by prefix, so "ad_interstitial" also catches "ad_interstitial_impression" and the
     * other interstitial events.
     */
    fun events(prefix: String) = calls.filter { it.startsWith("FAdsEvent:$prefix") }
}

/**
 * Runs every main-looper task due now without moving the clock; delayed tasks stay queued.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun newActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/** A config with the given features on, and extra JSON members appended. */
fun config(features: List<String> = emptyList(), extra: String = ""): String =
    """{"initKey":"k","adUnits":{"banner":"b1","interstitial":"i1","rewarded":"r1"},
       "features":{${features.joinToString(",") { "\"$it\":1" }}}$extra}"""

/** A fresh facade core, started through the facade with the listener and config given. */
fun startModule(activity: Activity, listener: FAdsApplovinMaxListener, configData: String? = config()) {
    // destroyAds comes first so the listener and init apply to a clean core rather than one left
    // by an earlier test.
    FAdsApplovinMax.getCore().destroyAds(activity)
    FAdsApplovinMax.setListener(listener)
    FAdsApplovinMax.init(activity, configData, null, "test")
    idle()
}
