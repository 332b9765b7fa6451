/*
 * Bounds a value to min..max, so clamp(12, 0, 10) gives 10; a min above max throws.
 */
package com.lanbezo.admobmediation

object NumberUtils {
    fun clamp(value: Long, min: Long, max: Long): Long = value.coerceIn(min, max)
}
