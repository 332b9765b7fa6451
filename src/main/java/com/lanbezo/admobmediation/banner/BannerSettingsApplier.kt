/*
 * Handles the banner settings block. applyLongSettings only logs the interstitial and rewarded
 * long delays from params. resetSettings writes one value into both delays.
 */
package com.lanbezo.admobmediation.banner

import android.content.Context
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import org.json.JSONObject

/** The banner "settings" day windows; resetSettings clears them (events always sent). */
object BannerSettingsApplier {
    fun applyLongSettings(context: Context?, settings: JSONObject, params: FAdsParams?) {
        // Nothing is changed here, and a null params prints null for both values.
        FAdsUtils.logIfDebug("banner settings: cached ${params?.interstitialDelayLong} days, request ${params?.rewardedDelayLong} days")
    }

    fun resetSettings(params: FAdsParams?, value: Long?) {
        // Both delays get the same value, which may be null. A null params skips both writes.
        params?.setInterstitialDelayLong(value)
        params?.setRewardedDelayLong(value)
    }
}
