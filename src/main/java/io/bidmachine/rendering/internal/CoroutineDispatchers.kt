/*
 * Wraps one coroutine context so that callers can supply a different one.
 */
package io.bidmachine.rendering.internal

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/**
 * The context that rendering coroutines run in; the main thread unless another is given.
 */
internal class CoroutineDispatchers(
    private val context: CoroutineContext = Dispatchers.Main
) {

    /**
     * Returns the same context on every call.
     */
    fun dispatcherContext(): CoroutineContext = context
}
