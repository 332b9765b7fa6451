/*
 * Ties a coroutine scope to the life of one AdState. The scope cancels when that state reports
 * Destroyed, or at once if the state is already destroyed when the scope is built.
 */
package io.bidmachine.rendering.internal.state

import io.bidmachine.rendering.internal.CoroutineDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

internal class AdStateScope(
    private val adState: AdState,
    coroutineDispatchers: CoroutineDispatchers
) : CoroutineScope, AdStateObserver {

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + coroutineDispatchers.dispatcherContext()

    init {
        if (adState.isDestroyed()) {
            cancel()
        } else {
            adState.addObserver(this)
        }
    }

    override fun onStateChanged(source: AdState, event: AdEvent) {
        if (event == AdEvent.Destroyed && this.adState == source) {
            cancel()
            // Unregisters the scope, since a cancelled scope has no further use for events.
            source.removeObserver(this)
        }
    }
}
