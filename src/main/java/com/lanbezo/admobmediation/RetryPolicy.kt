/*
 * Stateful: each nextDelay call with configured delays moves the attempt counter forward until
 * reset.
 */
package com.lanbezo.admobmediation

/**
 * Delays between retries: the configured delays in order, the last one repeating; the default
 * when none are configured. reset starts from the first again.
 */
class RetryPolicy(private val defaultDelayMs: Long, private val delaysMs: LongArray?) {
    private var attempt = 0

    fun nextDelay(): Long {
        val delays = delaysMs
        if (delays == null || delays.isEmpty()) return defaultDelayMs
        // Example with delays [1000, 5000]: successive calls return 1000, 5000, 5000 and so on,
        // because the index stays on the last slot while attempt keeps counting.
        val delay = delays[minOf(attempt, delays.size - 1)]
        attempt++
        return delay
    }

    fun reset() {
        attempt = 0
    }
}
