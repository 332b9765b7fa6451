/*
 * Reads the Yandex ad unit id once, at construction, from a mediation line's JSON server
 * parameters, and shows it in toString.
 */
package app.mediation.adapters

import org.json.JSONObject

/**
 * The Yandex server parameters of one AdMob mediation line: the Yandex ad unit to load.
 */
class YandexServerParameters(jsonConfig: JSONObject) {

    /** The Yandex ad unit id; empty when the parameters name none. */
    val adUnitId: String = jsonConfig.optString("adUnitId")

    override fun toString(): String = "YandexServerParameters(adUnitId=$adUnitId)"
}
