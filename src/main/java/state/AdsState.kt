/*
 * Process-wide ad state shared across threads: a volatile on-screen marker and a concurrent map of
 * show times.
 */
package state

import java.util.concurrent.ConcurrentHashMap

/**
 * The fullscreen format on screen now, and when each format was last shown; the show times
 * outlive the ad instances, which are rebuilt after every show.
 */
object AdsState {
    @Volatile
    var fullscreenOnScreen: String? = null

    private val lastShowTimes = ConcurrentHashMap<String, Long>()

    /**
     * A format that was never shown reads 0, which DelayControllerImpl treats as a passed delay.
     */
    fun getLastShowTime(format: String): Long = lastShowTimes[format] ?: 0L

    fun setLastShowTime(format: String, time: Long) {
        lastShowTimes[format] = time
    }

    fun clear() {
        fullscreenOnScreen = null
        lastShowTimes.clear()
    }
}
