/*
 * Writes debug messages to Logcat under the tag's string value.
 */
package io.bidmachine.rendering.internal

import android.util.Log
import io.bidmachine.util.Tag

internal object Logger {

    fun debug(tag: Tag, message: String) {
        Log.d(tag.value, message)
    }
}
