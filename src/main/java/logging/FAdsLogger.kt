/*
 * A shared debug logger that formats messages with String.format and writes them to Logcat under
 * one tag, only while enabled.
 */
package logging

import android.util.Log

/**
 * The MAX module's debug log. Messages use %s placeholders and are written only while enabled
 * (FAdsCore.setLogEnabled).
 */
class FAdsLogger {
    @Volatile
    private var enabled = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isEnabled(): Boolean = enabled

    fun log(message: String, vararg args: Any?) {
        if (!enabled) return
        // Without args the message is printed as is, so a literal percent sign needs no escaping.
        val text = if (args.isEmpty()) message else try {
            String.format(message, *args)
        } catch (e: Exception) {
            // On a format mismatch it logs the raw message followed by the args instead of
            // throwing.
            message + " " + args.contentToString()
        }
        Log.d("FAdsMax", text)
    }

    companion object {
        @JvmField
        val logger = FAdsLogger()

        fun log(message: String, vararg args: Any?) = logger.log(message, *args)
    }
}
