/*
 * Keeps a context set through init for later use; the context stays null until init is called.
 */
package helpers

import android.content.Context
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import features.FeatureFlags

/** Holds the application context for work that must outlive an activity. */
class TransientHelper(private val listener: FAdsApplovinMaxListener?, private val flags: FeatureFlags) {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context
    }
}
