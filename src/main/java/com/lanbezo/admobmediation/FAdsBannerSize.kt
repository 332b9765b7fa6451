/*
 * bannerHeight defaults to height, so FAdsBannerSize(320, 50) reports 50.
 */
package com.lanbezo.admobmediation

/** The banner container size in pixels and the height reported to the app. */
class FAdsBannerSize(private val width: Int, private val height: Int, private val bannerHeight: Int = height) {
    fun getWidth(): Int = width
    fun getHeight(): Int = height
    fun getBannerHeight(): Int = bannerHeight
}
