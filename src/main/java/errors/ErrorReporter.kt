/*
 * Counts consecutive load failures per ad unit and logs the running count on each failure.
 */
package errors

import com.applovin.mediation.MaxError
import logging.FAdsLogger

/** Counts load failures in a row per ad unit; a load answered resets its count. */
class ErrorReporter {
    private val failures = HashMap<String, Int>()

    fun onLoadFailed(adUnitId: String?, error: MaxError?) {
        // Null ad units share a single count.
        val count = (failures[adUnitId ?: ""] ?: 0) + 1
        failures[adUnitId ?: ""] = count
        FAdsLogger.logger.log("load failed %s times in a row on %s: %s", count, adUnitId, error)
    }

    fun onLoaded(adUnitId: String?) {
        // Removing the entry makes the next failure count start at 1 again.
        failures.remove(adUnitId ?: "")
    }
}
