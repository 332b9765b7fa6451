/*
 * Applies banner-related values from a JSON object to an FAdsParams. BannerConfigApplier reads the
 * whole object first. Then the optional "settings" block supplies two day-window longs plus
 * further long settings through BannerSettingsApplier. A null object, a missing "settings" key or
 * any exception while reading resets the settings instead.
 */
package com.lanbezo.admobmediation

import android.content.Context
import com.lanbezo.admobmediation.banner.BannerConfigApplier
import com.lanbezo.admobmediation.banner.BannerSettingsApplier
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor is private, so the companion functions are the only entry points.
 */
class BannerSettingsParser private constructor() {
    companion object {
        fun applyBannerSettings(
            context: Context?,
            fAdsParams: FAdsParams?,
            jsonObj: JSONObject?
        ) {
            // The config step runs before the settings step, so a reset from the settings step
            // happens after the config has been applied. Both steps get the same nullable params.
            BannerConfigApplier.applyFromJson(fAdsParams, jsonObj)
            parseBannerSettings(jsonObj, context, fAdsParams)
        }

        private fun parseBannerSettings(
            jsonObj: JSONObject?,
            context: Context?,
            fAdsParams: FAdsParams?
        ) {
            // A JSONException from getJSONObject when "settings" is not an object, or from getLong
            // on a non-numeric value, lands in the catch. The catch resets and logs.
            try {

                if (jsonObj != null && jsonObj.has("settings")) {
                    val settings: JSONObject? = jsonObj.getJSONObject("settings")
                    checkNotNull(settings)
                    // "cachedEventDays" feeds setInterstitialDelayLong. An absent key gives null
                    // and leaves the value untouched. A null fAdsParams skips the call.
                    val cachedEventWindowDays: Long? =
                        getOptionalLong(settings, "cachedEventDays")
                    cachedEventWindowDays?.let { days: Long? ->
                        fAdsParams?.setInterstitialDelayLong(
                            days!!
                        )
                    }

                    val requestEventWindowDays: Long? =
                        getOptionalLong(settings, "requestEventDays")
                    requestEventWindowDays?.let { days: Long? ->
                        fAdsParams?.setRewardedDelayLong(
                            days!!
                        )
                    }

                    BannerSettingsApplier.applyLongSettings(
                        context, settings, fAdsParams
                    )
                } else {
                    // With no "settings" block, nothing from a previous parse is kept.
                    BannerSettingsApplier.resetSettings(fAdsParams, null)
                }
            } catch (e: Exception) {
                BannerSettingsApplier.resetSettings(fAdsParams, null)
                FAdsUtils.logIfDebug("error parsing parseBannerSettingsBlock: " + e.localizedMessage)
            }
        }

        /**
         * Returns null when the key is absent. org.json's getLong coerces a numeric string such as
         * "7" to 7 but throws for "abc".
         */
        @Throws(JSONException::class)
        private fun getOptionalLong(
            jsonObject: JSONObject,
            name: String?
        ): Long? {
            var longValue: Long? = null
            if (jsonObject.has(name)) longValue =
                jsonObject.getLong(name)
            return longValue
        }
    }
}
