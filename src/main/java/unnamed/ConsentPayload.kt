/*
 * Carries an id and three consent strings mapped to JSON keys through Gson annotations, and can
 * collapse to null when all four are empty.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class ConsentPayload(
    @SerializedName("id") private val id: String?,
    @SerializedName("tcString") private val tcString: String?,
    @SerializedName("additionalConsent") private val acString: String?,
    @SerializedName("customConsent") private val cvString: String?
) {
    /**
     * Returns null only when all four fields are null or empty, for example all null or all "",
     * and otherwise returns a new instance with the same values.
     */
    fun nullIfEmpty(): ConsentPayload? {
        return if (
            id.isNullOrEmpty() &&
            tcString.isNullOrEmpty() &&
            acString.isNullOrEmpty() &&
            cvString.isNullOrEmpty()
        ) {
            null
        } else {
            ConsentPayload(id, tcString, acString, cvString)
        }
    }

    override fun toString(): String {
        return "StateRequestConsentObject(" +
                "id=$id, " +
                "tcString=$tcString, " +
                "acString=$acString, " +
                "cvString=$cvString" +
                ")"
    }
}
