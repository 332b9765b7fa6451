/*
 * Wraps a block so that any throwable is logged through the debug logger and swallowed, including
 * a NoClassDefFoundError from a missing SDK class.
 */
package com.lanbezo.admobmediation

/** Runs an SDK call, logging instead of throwing when the SDK is missing or fails. */
object FAdsV4SafeRunner {
    @JvmStatic
    fun runSafely(block: () -> Unit) {
        try {
            block()
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("runSafely NoClassDefFoundError: ${e.localizedMessage}")
        } catch (t: Throwable) {
            FAdsUtils.logIfDebug("runSafely error: ${t.localizedMessage}")
        }
    }
}
