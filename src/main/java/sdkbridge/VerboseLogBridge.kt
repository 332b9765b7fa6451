/*
 * Forwards the log switch to the Fyber adapter's own setting.
 */
package sdkbridge

import mediation.FAdsV4FyberAdapter

/** Verbose SDK logging (Fyber's log level). */
object VerboseLogBridge {
    fun setLogEnabled(enabled: Boolean) {
        FAdsV4FyberAdapter.setLogEnabled(enabled)
    }
}
