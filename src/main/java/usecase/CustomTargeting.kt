/*
 * Holder with a concurrent token map, where the last put per key wins, and a volatile opt-out flag
 * whose write is seen by reads on other threads.
 */
package usecase

/** Adjust event tokens set by the app, and whether Adjust is initialized. */
object CustomTargeting {
    private val tokens = java.util.concurrent.ConcurrentHashMap<String, String>()

    @Volatile
    private var optOut = false

    fun put(key: String, value: String) {
        tokens[key] = value
    }

    fun get(key: String): String? = tokens[key]

    fun setOptOut(optOut: Boolean) {
        this.optOut = optOut
    }
}
