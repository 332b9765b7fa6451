/*
 * Timers run on the main looper. The map holds at most one pending task per ad type, and that task
 * either fires the callback or is cancelled.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * Fail-to-show watchdog, one per ad type. setFunctionCallback arms it just before a show; when
 * the ad shows (or fails to play) trackFailToShow disarms it. If it is still armed after
 * TIMEOUT_MS, the ad never came up and the callback runs (the manager then resets and reloads).
 */
class FAdsFailToShowUseCase(activity: Activity) {
    private val handler = Handler(Looper.getMainLooper())
    private val pending = HashMap<String, Runnable>()

    fun setFunctionCallback(type: String, callback: AdsFunctionCallback) {
        // Cancels any earlier timer for this type first, so arming again restarts the 10 s window
        // instead of firing twice.
        trackFailToShow(type)
        val task = Runnable {
            pending.remove(type)
            FAdsUtils.logIfDebug("$type did not show in time")
            callback.invoke()
        }
        pending[type] = task
        handler.postDelayed(task, TIMEOUT_MS)
    }

    fun trackFailToShow(type: String) {
        pending.remove(type)?.let { handler.removeCallbacks(it) }
    }

    companion object {
        const val TIMEOUT_MS = 10_000L
    }
}
