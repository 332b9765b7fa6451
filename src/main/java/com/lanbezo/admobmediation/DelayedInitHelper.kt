/*
 * Both methods require a live, non-finishing activity; run then refreshes the cached connection
 * name in FAdsConnectivity.
 */
package com.lanbezo.admobmediation

import android.app.Activity

/**
 * The follow-up 3 s after initialization: the connection type is read again once the app has
 * settled, for activities still alive.
 */
object DelayedInitHelper {
    @JvmStatic
    fun shouldRun(activity: Activity?): Boolean = activity != null && !activity.isFinishing

    @JvmStatic
    fun run(activity: Activity) {
        // Checked again, since the activity may have started finishing after shouldRun.
        if (!activity.isFinishing) FAdsConnectivity.updateConnectionName(activity)
    }
}
