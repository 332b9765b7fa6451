/*
 * Gives DefaultAdState a coroutine scope, built on first access and cancelled when this state is
 * destroyed.
 */
package io.bidmachine.rendering.internal.state

import io.bidmachine.rendering.internal.CoroutineDispatchers

internal class CoroutineAdState(
    parent: String,
    val coroutineDispatchers: CoroutineDispatchers
) : DefaultAdState(parent) {

    val scope by lazy(mode = LazyThreadSafetyMode.PUBLICATION) {
        AdStateScope(this, coroutineDispatchers)
    }
}
