/*
 * Banner config models read by the banner kinds: sizes, cascade floors tried in order, extra
 * waterfalls run next to the main unit, and manual delays with their ad-unit rotation. Rotation
 * counts as on only while the delays themselves are on and the rotation list has entries.
 */
package bannermodel

import app.mediation.adapters.AdUnitRotation
import app.mediation.adapters.NetworkDelays

/** A banner size in dp and in px. */
data class BannerSize(val widthDp: Int, val heightDp: Int, val widthPx: Int, val heightPx: Int)

/** One floor of the banner cascade: its ad unit, tried in config order. */
class BannerCascadeFloor(val adUnit: String)

class BannerCascadeFloors(val floors: List<BannerCascadeFloor>)

/** One extra banner waterfall, run next to the main banner ad unit. */
class BannerExtraModel(val adUnit: String)

/** One entry of the banner ad-unit rotation: its ad unit is used for `step` refreshes. */
class BannerRotationAdUnit(val step: Int, val adUnit: String?, val isDefault: Int?)

/**
 * The banner's manual delays: when on, a loaded banner is shown for timeToShow ms before the next
 * one is requested, and the ad unit may rotate through adUnitRotation.
 */
class BannerManualDelaysModel(
    val adUnit: String,
    val isOn: Boolean,
    val isDoubleViews: Boolean,
    val timeForPrecache: Long,
    val timeToShow: Long,
    val timeForRotation: Double?,
    val timeToShowByNetworks: List<NetworkDelays>?,
    val timeToWaitResponse: Long?,
    val adUnitRotation: AdUnitRotation? = null
) {
    fun isDelaysEnabled(): Boolean = isOn

    /**
     * A null rotation, a null list and an empty list all count as off.
     */
    fun isRotationEnabled(): Boolean = isOn && !adUnitRotation?.adUnits.isNullOrEmpty()
}
