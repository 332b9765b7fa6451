/*
 * Runs a callback once when an activity of the named class is destroyed, listening to every
 * activity through the application's lifecycle callbacks.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ActivityDestroyWatcher(
    private val activityName: String,
    private val activityDestroyed: () -> Unit
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityDestroyed(activity: Activity) {
        // The name match ignores case, and a null canonical name never matches. Unregistering
        // before the callback limits it to one call per registration.
        if (activity.javaClass.canonicalName.equals(activityName, ignoreCase = true)) {
            unregisterLifecycleCallbacks(activity)
            activityDestroyed.invoke()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

}
