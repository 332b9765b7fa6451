/*
 * Turns the optional settings of the interstitial and rewarded blocks into FAdsInterstitial values
 * stored on the params; the rewarded value is stored as the secondary interstitial.
 */
package parsing

import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.interstitial.FAdsInterstitial
import org.json.JSONObject

/**
 * A full-screen block's "settings": "isAdmobPreloading" (1 turns AdMob preloading on) and
 * "preloadBufferSize" (default 2). No settings turns preloading off.
 */
object FAdsV4AdSettingsParser {
    fun applyInterstitialSettings(settings: JSONObject?, params: FAdsParams) {
        params.setPrimaryInterstitial(parse(settings))
    }

    fun applyRewardedSettings(settings: JSONObject?, params: FAdsParams) {
        params.setSecondaryInterstitial(parse(settings))
    }

    private fun parse(settings: JSONObject?): FAdsInterstitial? {
        // Null settings cause null to be stored on the params.
        settings ?: return null
        // Any value other than 1, or a missing key, leaves preloading off.
        return FAdsInterstitial(settings.optInt("isAdmobPreloading", 0) == 1, settings.optInt("preloadBufferSize", 2))
    }
}
