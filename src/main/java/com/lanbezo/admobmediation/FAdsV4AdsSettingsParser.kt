package com.lanbezo.admobmediation

import org.json.JSONObject

/**
 * Ad-level blocks outside "settings": "bidMachine" ({"key", "isBanner", "isInterstitial",
 * "isRewarded"}); without it BidMachine is off.
 */
object FAdsV4AdsSettingsParser {
    @JvmStatic
    fun parse(params: FAdsParams, ads: JSONObject) {
        val bm = ads.optJSONObject("bidMachine")
        params.primaryParams.apply {
            bidMachineKey = bm?.optString("key")
            isBannerEnabled = bm?.optInt("isBanner", 0) == 1
            isInterstitialEnabled = bm?.optInt("isInterstitial", 0) == 1
            isRewardedEnabled = bm?.optInt("isRewarded", 0) == 1
        }
    }
}
