/*
 * Checks DefaultStateGroupController and StateGroupCondition. The controller starts with a list of
 * active group names, and applyStateGroups changes them from a group string. The condition blocks
 * a list only when none of its entries names an active group.
 */
package io.bidmachine.rendering.internal.groups

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StateGroupTest {

    @Test
    fun groupStringActivatesAndDeactivates() {
        val controller = DefaultStateGroupController(listOf("b", "c"))
        // Expected trace: "&a" activates a, "!b" turns b off, c stays active, and default still
        // reads active in spite of "!default"; the double space between tokens must not change the
        // result.
        controller.applyStateGroups("&a  !b c !default")
        assertEquals(
            listOf(true, false, true, true),
            listOf("a", "b", "c", "default").map(controller::isActive)
        )
    }

    @Test
    fun isAnyActiveAnswersForAnyActiveEntry() {
        val controller = DefaultStateGroupController(listOf("a"))
        // An empty list counts as active even though none of its names is checked.
        assertTrue(controller.isAnyActive(emptyList()))
        assertTrue(controller.isAnyActive(listOf("x", "a")))
        assertFalse(controller.isAnyActive(listOf("x", "y")))
    }

    @Test
    fun conditionBlocksOnlyWhenNoneOfItsGroupsIsActive() {
        val controller = DefaultStateGroupController(emptyList())
        val condition = StateGroupCondition(controller)
        // An empty list is not blocked, in line with isAnyActive answering true for an empty list.
        assertFalse(condition.isBlocked(emptyList<Any>()))
        assertTrue(condition.isBlocked(listOf("video", 1)))
        // After "&1", the list with the Int 1 is expected to be unblocked, so a non-string entry
        // must match the group named "1".
        controller.applyStateGroups("&1")
        assertFalse(condition.isBlocked(listOf("video", 1)))
    }
}
