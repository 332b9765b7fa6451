/*
 * Stateless reader of two query parameters from a link.
 */
package unnamed

import android.net.Uri
import org.json.JSONObject

/**
 * Reads what a consent: link carries: form values as a JSON object in its "data" parameter, a
 * text in its "message" parameter.
 */
class UrlSchemeActionUseCase {
    /**
     * A missing data parameter parses as an empty object and malformed JSON throws JSONException;
     * e.g. data={"a":1} gives {a=1}, nested values stay JSONObject or JSONArray, and JSON null
     * stays JSONObject.NULL.
     */
    fun parseFormValues(uri: Uri): Map<String, Any?> =
        JSONObject(uri.getQueryParameter("data") ?: "{}").let { json ->
            json.keys().asSequence().associateWith { json.get(it) }
        }

    fun parseMessage(uri: Uri): String? = uri.getQueryParameter("message")
}
