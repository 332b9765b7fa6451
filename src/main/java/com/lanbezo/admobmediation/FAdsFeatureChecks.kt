/*
 * Sign tests on config values: a feature counts as on only for a strictly positive value, so 0 and
 * -1 both mean off.
 */
package com.lanbezo.admobmediation

object FAdsFeatureChecks {
    /** The reporting threshold is on only when it is positive (-1 means unset). */
    @JvmStatic
    fun isReportingEnabled(threshold: Double): Boolean = threshold > 0

    @JvmStatic
    fun isCustomTimeoutEnabled(timeoutMs: Long): Boolean = timeoutMs > 0
}
