/*
 * Implements the click-then-return report with three mutable fields. logEvent stores the click and
 * a copy of its params, onBackground stamps the monotonic clock, and onForeground computes whole
 * seconds away, clears all state and sends "<event>_return" only while the feature is on.
 */
package usecase

import android.os.SystemClock
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider

class DefaultBackgroundTimeTrackingUseCase(
    private val listener: FAdsAdmobMediationListener?,
    private val featureProvider: FeatureFlagProvider,
    private val params: FAdsParams,
) : BackgroundTimeTrackingUseCase {
    private var clickEvent: String? = null
    private var clickParams: HashMap<String, String>? = null
    private var backgroundAt = 0L

    override fun logEvent(eventName: String, params: HashMap<String, String>) {
        clickEvent = eventName
        clickParams = HashMap(params)
    }

    override fun recordTouch(x: Float, y: Float) {
        // A touch is recorded only when no click is pending, so it never replaces a real click
        // name.
        if (clickEvent == null) clickEvent = "ad_banner_touch"
    }

    override fun onBackground() {
        // Every background restamps the clock, so the time counts from the last time the app left.
        if (clickEvent != null) backgroundAt = SystemClock.elapsedRealtime()
    }

    override fun onForeground() {
        val event = clickEvent ?: return
        // A click with no background since it stays pending for the next cycle.
        if (backgroundAt == 0L) return
        val seconds = (SystemClock.elapsedRealtime() - backgroundAt) / 1000
        val eventParams = clickParams ?: HashMap()
        // State is cleared before the feature check, so with the feature off the click is dropped
        // rather than kept; e.g. background at 10 000 ms and foreground at 73 500 ms give time =
        // 63.
        clickEvent = null
        clickParams = null
        backgroundAt = 0L
        if (featureProvider.isEnabled(AdsFeature.IS_CLICK_RESUME_TIME_HANDLER)) {
            eventParams["time"] = seconds.toString()
            listener?.FAdsEvent(event + "_return", eventParams, EventPriority.DEFAULT.value)
        }
    }
}
