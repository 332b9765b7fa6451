/*
 * Turns the JSON string stored under the "parameter" key of a mediation server Bundle into
 * YandexServerParameters. A missing key and malformed JSON both reach the caller as JSONException.
 */
package app.mediation.adapters

import android.os.Bundle
import org.json.JSONException
import org.json.JSONObject

/**
 * Utility for parsing Yandex server parameters from Bundle.
 */
object YandexServerParametersParser {
    
    @JvmStatic
    @Throws(JSONException::class)
    fun parseServerParameters(serverParameters: Bundle): YandexServerParameters {
        val jsonData = serverParameters.getString("parameter")
            ?: throw JSONException("Server parameter must be not null")
        
        val jsonConfig = JSONObject(jsonData)
        return YandexServerParameters(jsonConfig)
    }
}
