/*
 * Declares banner timing per network: load and show delays, a dynamic show time, and an optional
 * per-network block.
 */
package com.lanbezo.admobmediation.banner

/** Banner timing: the delay before a (re)load and how long a banner stays on screen. */
interface BannerStrategy {
    class NetworkTimeBlock(val blockedUntil: Long?)

    fun getLoadDelay(networkName: String?): Long
    fun getShowDelay(networkName: String?): Long
    fun dynamicShowTime(currentMs: Long, refreshIntervalMs: Long, networkName: String?): Long
    fun networkTimeBlock(networkName: String?): NetworkTimeBlock?
}
