/*
 * Builds a flat string map describing one ad impression for reporting. It holds a fixed platform
 * "AdMob", the source name resolved from the source id, and the unit name, format, value, currency
 * and precision, with nulls replaced by empty strings. Any Throwable stops the filling, and the
 * partly filled map is still returned.
 */
package com.lanbezo.admobmediation

import java.util.HashMap
import network.NetworkNameResolver

class ImpressionParamsBuilder private constructor() {
    companion object {
        fun buildImpressionParams(impressionData: AdEventInfo): HashMap<String, String> {
            val params = HashMap<String, String>()
            // Keys are added in order. For example, if adFormat() throws, the map holds only
            // ad_platform, ad_source and ad_unit_name.
            try {
                params["ad_platform"] = "AdMob"
                val source =
                    NetworkNameResolver.resolve(impressionData.sourceId())
                params["ad_source"] = source
                val adUnitName =
                    impressionData.adUnitName()
                params["ad_unit_name"] =
                    adUnitName ?: ""
                params["ad_format"] = impressionData.adFormat().formatName()
                val networkValue = impressionData.value() ?: ""
                params["value"] = networkValue
                val currency = impressionData.currency()
                val ggCurrency: String = currency ?: ""
                params["currency"] = ggCurrency
                val precision = impressionData.precision()
                val precisionStr: String = precision ?: ""
                params["precision"] = precisionStr
            } catch (e: Throwable) {
                FAdsUtils.logIfDebug("imp list: Error, impression data: " + e.localizedMessage)
            }
            return params
        }
    }
}
