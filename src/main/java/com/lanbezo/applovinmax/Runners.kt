/*
 * Puts work on the main thread through handlers on the main looper. WeakActivityRunner ties each
 * action to a weakly held activity. ActivityPlatformBridge hands out that activity while it is
 * alive. FAdsScheduler simply posts an action to the main thread.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

/** Runs module work on the main thread while its activity lives. */
interface ActivityRunner {
    fun runDelayed(action: Function0<Unit>, delayMs: Long)
    fun runOnUiThread(action: Function0<Unit>)
    fun cancel()
}

/** Holds the activity weakly; work posted for an activity that is gone is dropped. */
class WeakActivityRunner(private val activity: WeakReference<Activity>) : ActivityRunner {
    private val handler = Handler(Looper.getMainLooper())

    override fun runDelayed(action: Function0<Unit>, delayMs: Long) {
        // The activity is checked when the action runs, not when it is posted.
        handler.postDelayed({ if (activity.get() != null) action.invoke() }, delayMs)
    }

    override fun runOnUiThread(action: Function0<Unit>) {
        // On the main thread the action runs inline; from any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) action.invoke() else runDelayed(action, 0L)
    }

    override fun cancel() {
        // A null token removes every callback and message that this runner's handler has posted.
        handler.removeCallbacksAndMessages(null)
    }
}

/** What the ad managers need from the platform: the activity they work for. */
interface PlatformBridge {
    fun getActivity(): Activity?
}

class ActivityPlatformBridge(activity: Activity) : PlatformBridge {
    private val reference = WeakReference(activity)

    /**
     * Returns null once the activity has been collected.
     */
    override fun getActivity(): Activity? = reference.get()
}

object FAdsScheduler {
    private val handler = Handler(Looper.getMainLooper())

    /** Runs the action on the main thread after the current work. */
    fun runLater(action: () -> Unit) {
        handler.post(action)
    }
}
