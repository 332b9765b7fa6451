/*
 * Checks that the testTag modifier, as a node element, writes its tag into semantics: the test
 * creates the node by hand and applies it to an empty configuration, without composing any UI.
 */
package androidx.compose.ui.platform

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.SemanticsModifierNode
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Test

class TestTagTest {
    @Test
    fun modifierCarriesTheTagInItsSemantics() {
        // The cast holds because testTag returns a ModifierNodeElement whose node is a
        // SemanticsModifierNode.
        val element = Modifier.testTag("play_button") as ModifierNodeElement<*>
        val config = SemanticsConfiguration()
        (element.create() as SemanticsModifierNode).run { config.applySemantics() }
        assertEquals("play_button", config[SemanticsProperties.TestTag])
    }
}
