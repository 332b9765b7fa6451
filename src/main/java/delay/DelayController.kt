/*
 * Rate-limits ad shows by comparing the elapsed realtime since the last show with a delay.
 */
package delay

import android.os.SystemClock
import com.lanbezo.applovinmax.FAdsConfig

/** Whether a delay since the last show has passed. */
interface DelayController {
    fun isDelayPassed(lastShowTime: Long, delayMs: Long): Boolean
}

class DelayControllerImpl(private val config: FAdsConfig) : DelayController {
    /**
     * A lastShowTime of 0 means the ad was never shown, and that always passes.
     */
    override fun isDelayPassed(lastShowTime: Long, delayMs: Long): Boolean =
        lastShowTime == 0L || SystemClock.elapsedRealtime() - lastShowTime >= delayMs
}
