/*
 * Each format carries a readable name, e.g. INTER gives "interstitial".
 */
package com.lanbezo.admobmediation

enum class AdFormat(private val formatName: String) {
    BANNER("banner"),
    INTER("interstitial"),
    REWARDED("rewarded");

    fun formatName(): String = formatName
}
