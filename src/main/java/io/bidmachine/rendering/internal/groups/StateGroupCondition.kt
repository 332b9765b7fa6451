/*
 * Blocks an event unless the controller reports at least one of the given params, as strings, as
 * an active state group.
 */
package io.bidmachine.rendering.internal.groups

import io.bidmachine.rendering.internal.event.Condition

internal class StateGroupCondition(private val controller: StateGroupController) : Condition {

    override fun isBlocked(params: List<*>): Boolean {
        if (params.isEmpty()) return false
        val stateGroups = params.map { it.toString() }
        return !controller.isAnyActive(stateGroups)
    }
}
