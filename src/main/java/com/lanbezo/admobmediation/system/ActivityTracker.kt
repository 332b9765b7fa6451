/*
 * Tracks one activity's foreground state as TRACKING or STOPPED, starting at STOPPED. Listeners
 * are notified on the main thread, and only when the state actually changes. The activity is held
 * weakly and is replaced by addListener and startTracking.
 */
package com.lanbezo.admobmediation.system

import android.app.Activity
import com.lanbezo.admobmediation.ActivityTimer
import java.lang.ref.WeakReference

/** Whether the tracked activity is in the foreground; listeners hear of every change. */
class ActivityTracker private constructor(activity: Activity, private val timer: ActivityTimer) {
    enum class State { TRACKING, STOPPED }

    fun interface Listener {
        fun onStateChanged(state: State)
    }

    private var activityRef = WeakReference(activity)
    /**
     * Insertion-ordered set: a listener added twice is kept once, in the position where it was
     * first added.
     */
    private val listeners = LinkedHashSet<Listener>()
    var state = State.STOPPED
        private set

    fun addListener(activity: Activity, listener: Listener?) {
        activityRef = WeakReference(activity)
        listener?.let { listeners.add(it) }
    }

    fun removeListener(listener: Listener?) {
        listeners.remove(listener)
    }

    fun startTracking(activity: Activity) {
        activityRef = WeakReference(activity)
        change(State.TRACKING)
    }

    fun stopTracking(activity: Activity) {
        change(State.STOPPED)
    }

    private fun change(newState: State) {
        if (state == newState) return
        state = newState
        // Iterates over a snapshot, so a listener may remove itself during the callback.
        timer.runOnMainThread { listeners.toList().forEach { it.onStateChanged(newState) } }
    }

    companion object {
        fun create(activity: Activity, timer: ActivityTimer): ActivityTracker = ActivityTracker(activity, timer)
    }
}
