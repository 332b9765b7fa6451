/*
 * Turns the integer precision type into the name used in reporting; 0 and negative values also map
 * to UNKNOWN.
 */
package com.lanbezo.admobmediation

/** The name of an AdValue precision type; anything unknown (4 means no AdValue) is "UNKNOWN". */
object PrecisionMapper {
    @JvmStatic
    fun precisionName(precisionType: Int): String = when (precisionType) {
        1 -> "ESTIMATED"
        2 -> "PUBLISHER_PROVIDED"
        3 -> "PRECISE"
        else -> "UNKNOWN"
    }
}
