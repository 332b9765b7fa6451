/*
 * Plain holders for banner delay settings: dynamic delays in seconds, per-network manual overrides
 * in ms and the ad-unit rotation list, plus one JSON read of the rotation time.
 */
package app.mediation.adapters

import bannermodel.BannerRotationAdUnit
import org.json.JSONObject

/** Dynamic banner delays: the show time starts at defaultTime and moves by step within min..max. */
data class DynamicDelays(
    val isOn: Boolean,
    val defaultTime: Double,
    val minTime: Double,
    val maxTime: Double,
    val step: Double
)

/** A per-network override of the manual delays, in ms. */
data class NetworkDelays(val network: String?, val timeForPrecache: Long?, val timeToShow: Long?)

class AdUnitRotation(val adUnits: List<BannerRotationAdUnit>)

object BannerRotationMapper {
    /** "timeForRotation" in seconds, 1.0 when absent. */
    fun extractTimeForRotation(json: JSONObject): Double = json.optDouble("timeForRotation", 1.0)
}
