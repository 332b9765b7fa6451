package io.bidmachine.rendering.internal.groups

internal class DefaultStateGroupController(private val initialGroups: List<String>) :
    StateGroupController {

    private val activeGroups = HashSet(initialGroups)

    private fun addGroup(stateGroup: String) {
        if (!activeGroups.contains(stateGroup)) {
            activeGroups.add(stateGroup)
        }
    }

    // "&group" activates a group, "!group" deactivates it
    private fun applyModifier(stateGroup: String) {
        when {
            stateGroup.startsWith("&") -> addGroup(stateGroup.substring(1))
            stateGroup.startsWith("!") -> removeGroup(stateGroup.substring(1))
        }
    }

    private fun removeGroup(stateGroup: String) {
        // "default" can never be deactivated; isActive treats it as active even though it is not
        // in the set.
        if (stateGroup != "default") {
            activeGroups.remove(stateGroup)
        }
    }

    /**
     * Takes the same lock as isAnyActive, which calls it while already holding the lock. JVM
     * monitors are reentrant, so this does not deadlock.
     */
    fun isActive(stateGroup: String) = synchronized(this.activeGroups) {
        (stateGroup == "default" || this.activeGroups.contains(
            stateGroup
        ))
    }

    // An empty list counts as active; otherwise at least one group has to be active
    override fun isAnyActive(stateGroups: List<String>): Boolean = synchronized(this.activeGroups) {
        if (stateGroups.isEmpty()) return true
        for (stateGroup in stateGroups) {
            if (isActive(stateGroup)) return true
        }
        false
    }

    /**
     * Tokens are split on single spaces. Tokens without an "&" or "!" prefix are ignored, so "&a
     * !b c" activates a, deactivates b and leaves c unchanged.
     */
    override fun applyStateGroups(stateGroups: String): Unit = synchronized(this.activeGroups) {
        stateGroups
            .split(" ")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { applyModifier(it) }
    }
}
