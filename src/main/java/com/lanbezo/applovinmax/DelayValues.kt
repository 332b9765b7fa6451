/*
 * Converts seconds to milliseconds and checks ranges for config timings; for example, 2.5 seconds
 * gives 2500.
 */
package com.lanbezo.applovinmax

/** Seconds to milliseconds. */
val Double.inMillis: Long
    get() = (this * 1000).toLong()

/** A precache time in seconds is valid from 0 to 60. */
val Double.isValidPrecacheTime: Boolean
    get() = this in 0.0..60.0

/** A show time in seconds is valid above 0 and up to 300. */
val Double.isValidShowTime: Boolean
    get() = this > 0.0 && this <= 300.0

/**
 * Null, empty and whitespace-only ad units are all rejected.
 */
fun isValidAdUnit(adUnit: String?): Boolean = !adUnit.isNullOrBlank()
