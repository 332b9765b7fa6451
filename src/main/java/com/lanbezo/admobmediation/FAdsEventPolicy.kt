/*
 * parseAdConfig replaces the whole filter set from the config, and shouldLog checks a tag and a
 * placement against it.
 */
package com.lanbezo.admobmediation

import org.json.JSONArray

/** The config's "filter_events": events named there are not logged to Adjust. */
object FAdsEventPolicy {
    /**
     * Volatile, so a set swapped in on one thread is seen by readers on other threads.
     */
    @Volatile
    private var filtered: Set<String> = emptySet()

    @JvmStatic
    fun setFilterEvents(events: JSONArray) {
        filtered = (0 until events.length()).map { events.getString(it) }.toSet()
    }

    /** False when the tag, or "tag:placement", is filtered. */
    @JvmStatic
    fun shouldLog(tag: String?, placement: String?): Boolean =
        tag !in filtered && "$tag:$placement" !in filtered
}
