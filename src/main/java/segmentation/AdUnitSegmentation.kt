package segmentation

import java.util.concurrent.CopyOnWriteArrayList

/** An ad unit reserved for one user segment. */
class SegmentedAdUnit(val adUnit: String, val segment: String)

/** The segmented ad units of each format, from the config's "segmentation" object. */
class AdUnitSegmentation(
    val bannerAdUnits: CopyOnWriteArrayList<SegmentedAdUnit> = CopyOnWriteArrayList(),
    val interstitialAdUnits: CopyOnWriteArrayList<SegmentedAdUnit> = CopyOnWriteArrayList(),
    val rewardedAdUnits: CopyOnWriteArrayList<SegmentedAdUnit> = CopyOnWriteArrayList()
)
