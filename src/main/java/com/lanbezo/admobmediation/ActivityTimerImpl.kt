/*
 * Posts blocks to a main-looper Handler and checks the weak activity reference as each block runs,
 * so blocks are skipped once the activity has been garbage-collected.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/** Posts to the main looper; tasks are skipped once the activity is gone. */
class ActivityTimerImpl(private val activityRef: WeakReference<Activity>) : ActivityTimer {
    private val handler = Handler(Looper.getMainLooper())

    override fun runDelayed(block: () -> Unit, delayMs: Long) {
        handler.postDelayed({ if (activityRef.get() != null) block() }, delayMs)
    }

    override fun runOnMainThread(block: () -> Unit) {
        handler.post { if (activityRef.get() != null) block() }
    }

    override fun clear() {
        // A null token removes every pending post of this handler, delayed or not.
        handler.removeCallbacksAndMessages(null)
    }
}
