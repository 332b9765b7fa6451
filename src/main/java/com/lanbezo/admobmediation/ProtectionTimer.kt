/*
 * Holds at most one pending timeout per ad type. The timeout runnable runs on the main looper and
 * shares the map with start and stop.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * Show protection for full-screen ads: started when the app comes back while an ad is still
 * marked as showing; if no dismiss stops it first, the action resets the ad after TIMEOUT_MS.
 */
class ProtectionTimer(activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private val pending = HashMap<String, Runnable>()

    fun start(type: String, action: () -> Unit) {
        // Starting again cancels the earlier timer for that type, so two starts for "interstitial"
        // fire only once, 5000 ms after the second start.
        stop(type)
        val task = Runnable {
            // The task removes itself first, so a stop after it has fired finds nothing to cancel.
            pending.remove(type)
            FAdsUtils.logIfDebug("$type protection fired")
            action()
        }
        pending[type] = task
        handler.postDelayed(task, TIMEOUT_MS)
    }

    fun stop(type: String) {
        pending.remove(type)?.let { handler.removeCallbacks(it) }
    }

    companion object {
        const val TIMEOUT_MS = 5000L
    }
}
