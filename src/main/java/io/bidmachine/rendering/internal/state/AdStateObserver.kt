/*
 * Notified with the AdState that changed and the event that changed it.
 */
package io.bidmachine.rendering.internal.state

internal interface AdStateObserver {

    fun onStateChanged(source: AdState, event: AdEvent)
}
