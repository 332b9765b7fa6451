package io.bidmachine.rendering.internal.groups

internal interface StateGroupController {

    fun areAllActive(stateGroups: List<String>): Boolean

    fun applyStateGroups(stateGroups: String)
}
