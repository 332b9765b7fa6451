/*
 * Contract for a gate that is checked against an event's params before the event runs.
 */
package io.bidmachine.rendering.internal.event

/**
 * A gate on an event: while it is blocked for the event's params, the event does not run.
 */
internal interface Condition {

    fun isBlocked(params: List<*>): Boolean
}
