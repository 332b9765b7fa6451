package androidx.compose.ui.platform

import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag

/**
 * Associates a [tag] to this node. The tag is used to identify nodes in tests.
 */
@Stable
fun Modifier.testTag(tag: String): Modifier = semantics { testTag = tag }
