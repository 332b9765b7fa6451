/*
 * Implements BannerStrategy from FAdsParams; a network's bannerMap entry can override the show
 * time and supply the block.
 */
package com.lanbezo.admobmediation.banner

import com.lanbezo.admobmediation.FAdsParams

/**
 * From the config: the load delay is "bannerDelayLoad", the show time "bannerTimeShow"; a
 * network's entry in the banner map may set its own "timeToShow" and a minimum show time
 * "timeBlock" (seconds).
 */
class DefaultBannerStrategy(private val params: FAdsParams) : BannerStrategy {
    override fun getLoadDelay(networkName: String?): Long = params.bannerDelayLoad

    override fun getShowDelay(networkName: String?): Long =
        networkSeconds(networkName, "timeToShow")?.let { (it * 1000).toLong() } ?: params.bannerShowTime

    override fun dynamicShowTime(currentMs: Long, refreshIntervalMs: Long, networkName: String?): Long =
        if (currentMs > 0) currentMs else refreshIntervalMs

    override fun networkTimeBlock(networkName: String?): BannerStrategy.NetworkTimeBlock? =
        networkSeconds(networkName, "timeBlock")?.let { BannerStrategy.NetworkTimeBlock((it * 1000).toLong()) }

    private fun networkSeconds(networkName: String?, key: String): Double? =
        networkName?.let { params.bannerMap[it]?.get(key)?.toDoubleOrNull() }
}
