/*
 * A scheduling abstraction, so callers such as ConsentFormHelper need no Handler of their own.
 */
package com.lanbezo.admobmediation

/** Runs work on the main thread for the module; clear drops everything still pending. */
interface ActivityTimer {
    fun runDelayed(block: () -> Unit, delayMs: Long)
    fun runOnMainThread(block: () -> Unit)
    fun clear()
}
