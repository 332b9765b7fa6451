/*
 * Copies the optional bidMachine block of the ads JSON into the primary params, overwriting all
 * four BidMachine fields on every call.
 */
package com.lanbezo.admobmediation

import org.json.JSONObject

/**
 * Ad-level blocks outside "settings": "bidMachine" ({"key", "isBanner", "isInterstitial",
 * "isRewarded"}); without it BidMachine is off.
 */
object FAdsV4AdsSettingsParser {
    @JvmStatic
    fun parse(params: FAdsParams, ads: JSONObject) {
        val bidMachine = ads.optJSONObject("bidMachine")
        params.primaryParams.apply {
            // With no block, bidMachine is null, so the key becomes null and each flag compares
            // null with 1, giving false; only the value 1 enables a format, so 2 leaves it off.
            bidMachineKey = bidMachine?.optString("key")
            isBannerEnabled = bidMachine?.optInt("isBanner", 0) == 1
            isInterstitialEnabled = bidMachine?.optInt("isInterstitial", 0) == 1
            isRewardedEnabled = bidMachine?.optInt("isRewarded", 0) == 1
        }
    }
}
