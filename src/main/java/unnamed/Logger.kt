/*
 * Logs to Logcat under one tag; isError null or false logs at debug level.
 */
package unnamed

import android.util.Log

internal object Logger {
    private const val TAG = "Consent"

    fun log(message: String, isError: Boolean?) {
        if (isError == true) Log.e(TAG, message) else Log.d(TAG, message)
    }
}
