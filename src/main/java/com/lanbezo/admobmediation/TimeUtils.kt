/*
 * Converts seconds to milliseconds by scaling and truncating toward zero.
 */
package com.lanbezo.admobmediation

object TimeUtils {
    fun scale(value: Double, factor: Int): Long = (value * factor).toLong()
    fun secondsToMillis(seconds: Double): Long = scale(seconds, 1000)
}
