/*
 * Holds an action's type and value, mapped to JSON keys through Gson annotations, and compares
 * instances by those two fields.
 */
package unnamed

import com.google.gson.annotations.SerializedName

class ResponseAction {
    @SerializedName("type") val type: String? = null
    @SerializedName("value") val value: String? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResponseAction) return false

        if (type != other.type) return false
        if (value != other.value) return false

        return true
    }

    /**
     * Combines field hashes as 31 * hash(type) + hash(value), with null counting as 0, so objects
     * that equals treats as equal get the same hash.
     */
    override fun hashCode(): Int {
        var result = type?.hashCode() ?: 0
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "StateResponseActionsObject(" +
                "type=$type, " +
                "value=$value)"
    }
}
