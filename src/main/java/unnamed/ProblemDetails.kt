/*
 * Holds an error response's type, title, status and detail as Gson-mapped nullable fields that
 * default to null; only title and detail are visible outside the class.
 */
package unnamed

import com.google.gson.annotations.SerializedName

data class ProblemDetails(
    @SerializedName("type") private var type: String? = null,
    @SerializedName("title") var title: String? = null,
    @SerializedName("status") private var status: Int? = null,
    @SerializedName("detail") var detail: String? = null
) {
    override fun toString(): String {
        return "ResponseError(" +
                "type=$type, " +
                "title=$title, " +
                "status=$status, " +
                "detail=$detail" +
                ")"
    }
}
