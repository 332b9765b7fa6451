/*
 * Supplies the session activity through a weak reference, so holding the listener does not keep
 * the activity alive; getActivity returns null once the activity is collected.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import java.lang.ref.WeakReference

/** Where the reporters get the activity of the session from. */
interface LoadListener {
    fun getActivity(): Activity?
}

class LoadListenerImpl(activity: Activity) : LoadListener {
    private val activityRef = WeakReference(activity)
    override fun getActivity(): Activity? = activityRef.get()
}
