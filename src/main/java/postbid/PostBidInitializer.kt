/*
 * Posts onComplete to the main looper, so it always runs later on the main thread and never inside
 * initialize.
 */
package postbid

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.lanbezo.applovinmax.FAdsConfig

/** Prepares post-bidding for interstitials and reports completion on the main looper. */
object PostBidInitializer {
    @JvmStatic
    fun initialize(activity: Activity, config: FAdsConfig, onComplete: () -> Unit) {
        Handler(Looper.getMainLooper()).post { onComplete() }
    }
}
