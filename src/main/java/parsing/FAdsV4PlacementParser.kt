/*
 * Flattens the placements object into nested string maps and logs the placement names it found in
 * debug.
 */
package parsing

import com.lanbezo.admobmediation.FAdsUtils
import org.json.JSONObject

/**
 * The "placements" object of a full-screen block: placement name -> its string settings. A
 * missing block or placements object gives an empty map.
 */
object FAdsV4PlacementParser {
    fun parse(block: JSONObject?, label: String): HashMap<String, HashMap<String, String>> {
        val result = HashMap<String, HashMap<String, String>>()
        val placements = block?.optJSONObject("placements") ?: return result
        for (name in placements.keys()) {
            // A placement whose value is not an object is skipped.
            val settings = placements.optJSONObject(name) ?: continue
            result[name] = HashMap<String, String>().apply {
                // Every value is stored as its toString; for example, 3 becomes "3" and a nested
                // object becomes its JSON text.
                for (key in settings.keys()) put(key, settings.get(key).toString())
            }
        }
        FAdsUtils.logIfDebug("$label placements: ${result.keys}")
        return result
    }
}
