/*
 * Parses the general settings block into the params: a list of blocked banner zones and a list of
 * edge-to-edge activity prefixes. Malformed zone entries are skipped one at a time, so one bad
 * entry does not discard the rest.
 */
package parsing

import com.lanbezo.admobmediation.FAdsEntry
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The general "settings" block: "blockedZones" (banner zones whose taps are swallowed) and
 * "edgeToEdgeActivities" (ad activity class-name prefixes laid out inside the system bars).
 * Without settings both are cleared.
 */
object FAdsV4CommonSettingsParser {
    fun apply(settings: JSONObject?, params: FAdsParams) {
        params.setEntryList(parseZones(settings))
        val activities = settings?.optJSONArray("edgeToEdgeActivities")
        // The activity prefixes are stored through setRewardFallbackList, and a missing array
        // stores null.
        params.setRewardFallbackList(activities?.let { a -> ArrayList((0 until a.length()).map { a.getString(it) }) })
    }

    private fun parseZones(settings: JSONObject?): CopyOnWriteArrayList<FAdsEntry>? {
        // With no blockedZones array this returns null, while an array holding only bad entries
        // returns an empty list.
        val zones = settings?.optJSONArray("blockedZones") ?: return null
        val result = CopyOnWriteArrayList<FAdsEntry>()
        // Each zone needs a key, a networks array and four edges, and each edge needs an anchor
        // and an offset; a missing field throws into the catch below.
        for (i in 0 until zones.length()) {
            try {
                val zone = zones.getJSONObject(i)
                val nets = zone.getJSONArray("networks")
                result.add(
                    FAdsEntry(
                        zone.getString("key"),
                        (0 until nets.length()).map { nets.getString(it) },
                        edge(zone.getJSONObject("startX")), edge(zone.getJSONObject("endX")),
                        edge(zone.getJSONObject("startY")), edge(zone.getJSONObject("endY")),
                    )
                )
            } catch (e: Exception) {
                FAdsUtils.logIfDebug("blockedZones entry $i skipped: ${e.message}")
            }
        }
        return result
    }

    private fun edge(o: JSONObject) = FAdsEntry.Edge(o.getString("anchor"), o.getDouble("offset").toFloat())
}
