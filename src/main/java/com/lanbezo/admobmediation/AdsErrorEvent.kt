/*
 * Turns a chosen test case into a LoadAdError that carries the case's negative code and message,
 * in the module's own domain, with a null cause and null response info.
 */
package com.lanbezo.admobmediation

import com.google.android.gms.ads.LoadAdError

/** A synthetic SDK error for the fail-to-show and fail-to-play test options. */
class AdsErrorEvent(private val type: AdsEventType) {
    enum class AdsEventType(val code: Int, val message: String) {
        AD_FAIL_TO_SHOW_INTER(-1, "Test: interstitial fail to show"),
        AD_FAIL_TO_PLAY_INTER(-2, "Test: interstitial fail to play"),
        AD_FAIL_TO_SHOW_REWARD(-3, "Test: rewarded fail to show"),
        AD_FAIL_TO_PLAY_REWARD(-4, "Test: rewarded fail to play"),
    }

    fun toLoadAdError(): LoadAdError = LoadAdError(type.code, type.message, "com.lanbezo.admobmediation", null, null)
}
