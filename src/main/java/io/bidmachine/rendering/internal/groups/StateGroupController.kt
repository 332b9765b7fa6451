/*
 * Queries and applies named state groups; applyStateGroups takes the groups as one string.
 */
package io.bidmachine.rendering.internal.groups

internal interface StateGroupController {

    fun isAnyActive(stateGroups: List<String>): Boolean

    fun applyStateGroups(stateGroups: String)
}
