/*
 * Turns one Retrofit call into an Envelope, so callers see a body, a problem, or null for a call
 * that threw. A 2xx keeps the body; otherwise the error body is parsed as ProblemDetails.
 */
package unnamed

import com.google.gson.Gson
import retrofit2.Response

/**
 * One answer of the consent server: the body of a 2xx answer, or the problem details of any other.
 */
class Envelope<T>(val data: T?, val problem: ProblemDetails?)

/**
 * Runs one request. A call that throws (no connection, unreadable body) gives null.
 */
internal inline fun <T> fetchEnvelope(block: () -> Response<T>): Envelope<T>? = try {
    val response = block()
    if (response.isSuccessful) {
        Envelope(response.body(), null)
    } else {
        // An absent or unparsable error body gives null here, so the fallback is used; e.g. a 503
        // with an HTML page yields title = the HTTP reason phrase and status = 503.
        val problem = runCatching { Gson().fromJson(response.errorBody()?.charStream(), ProblemDetails::class.java) }.getOrNull()
        Envelope(null, problem ?: ProblemDetails(title = response.message(), status = response.code()))
    }
} catch (e: Exception) {
    Logger.log("Request failed: ${e.message}", true)
    null
}
