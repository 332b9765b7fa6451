/*
 * Reads the LTV reporting flag into params.
 */
package com.lanbezo.admobmediation.reporting

import com.lanbezo.admobmediation.FAdsParams
import org.json.JSONObject

/** "isLtvReporting" (ads block first, then the top level): 1 turns banner revenue events on. */
class FAdsV4ReportingConfig {
    companion object {
        fun parse(ads: JSONObject?, global: JSONObject?, params: FAdsParams) {
            // A non-negative value in the ads block wins. With ads missing and a global value of 1
            // the result is 1; with the flag absent everywhere the result is 0.
            val flag = ads?.optInt("isLtvReporting", -1)?.takeIf { it >= 0 } ?: global?.optInt("isLtvReporting", 0) ?: 0
            params.setLtvReportingEnabled(flag == 1)
        }
    }
}
