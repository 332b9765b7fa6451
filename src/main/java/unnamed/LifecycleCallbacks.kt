/*
 * Registers or unregisters an ActivityDestroyWatcher on the activity's application. A null
 * activity does nothing, and any thrown error is logged rather than passed to the caller.
 */
package unnamed

import android.app.Activity

internal fun ActivityDestroyWatcher.registerLifecycleCallbacks(activity: Activity?) {
    try {
        activity?.application?.registerActivityLifecycleCallbacks(this)
    } catch (e: Throwable) {
        Logger.log("register lifecycle manager error: ${e.localizedMessage}", true)
    }
}

internal fun ActivityDestroyWatcher.unregisterLifecycleCallbacks(activity: Activity?) {
    try {
        activity?.application?.unregisterActivityLifecycleCallbacks(this)
    } catch (e: Throwable) {
        Logger.log("unregister lifecycle manager error: ${e.localizedMessage}", true)
    }
}
