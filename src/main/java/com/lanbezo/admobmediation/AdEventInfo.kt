/*
 * Read-only holder of one impression's data. The accessors rename fields, e.g. sourceId returns
 * network, adUnitName returns adUnitId and value returns revenueUsd.
 */
package com.lanbezo.admobmediation

/** One paid impression, as ImpressionParamsBuilder reads it. */
class AdEventInfo(
    private val adUnitId: String?,
    private val network: String?,
    private val adFormat: AdFormat,
    private val revenueUsd: String?,
    private val precision: String?,
    private val currencyCode: String?,
) {
    fun sourceId(): String? = network
    fun adUnitName(): String? = adUnitId
    fun adFormat(): AdFormat = adFormat
    fun value(): String? = revenueUsd
    fun currency(): String? = currencyCode
    fun precision(): String? = precision
}
