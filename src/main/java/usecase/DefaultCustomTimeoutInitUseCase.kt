/*
 * One timestamp links the two calls: start records when initialization began and, with
 * IS_CUSTOM_TIMEOUT_INIT on, schedules the callback on the activity timer after
 * eventAssertTimeout. onInitialized measures against that same timestamp and reports when it took
 * too long.
 */
package usecase

import android.os.SystemClock
import com.google.android.gms.ads.initialization.InitializationStatus
import com.lanbezo.admobmediation.ActivityTimer
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider

/** With IS_EVENT_TIMEOUT_INIT on, an initialization slower than the timeout sends "ad_init_timeout". */
class DefaultCustomTimeoutInitUseCase(
    private val listener: FAdsAdmobMediationListener?,
    private val featureProvider: FeatureFlagProvider,
    private val params: FAdsParams,
    private val timer: ActivityTimer,
) : CustomTimeoutInitUseCase {
    private var startedAt = 0L

    override fun start(onTimeout: Runnable) {
        // Recorded even with the custom timeout off, because the slow-initialization event still
        // measures from it.
        startedAt = SystemClock.elapsedRealtime()
        if (isEnabled()) {
            timer.runDelayed({ onTimeout.run() }, params.eventAssertTimeout)
        }
    }

    override fun isEnabled(): Boolean = featureProvider.isEnabled(AdsFeature.IS_CUSTOM_TIMEOUT_INIT)

    override fun onInitialized(status: InitializationStatus?) {
        val elapsed = SystemClock.elapsedRealtime() - startedAt
        // eventAssertTimeout is both the scheduled delay and the reporting limit; e.g. with 5000
        // and 7300 ms elapsed the event carries time = 7, while exactly 5000 sends nothing.
        if (featureProvider.isEnabled(AdsFeature.IS_EVENT_TIMEOUT_INIT) && elapsed > params.eventAssertTimeout) {
            listener?.FAdsEvent("ad_init_timeout", hashMapOf("time" to (elapsed / 1000).toString()), EventPriority.DEFAULT.value)
        }
    }
}
