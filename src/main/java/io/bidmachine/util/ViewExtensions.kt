/*
 * View helpers that find the hosting Activity's window and the view's rectangle in window
 * coordinates.
 */
package io.bidmachine.util

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Rect
import android.view.View
import android.view.Window

/**
 * The window of the Activity this view was created in, or null when its context belongs to no
 * Activity.
 */
internal fun View.findWindow(): Window? {
    var context = context
    // Unwraps ContextWrapper layers until it reaches an Activity; a context that is not a wrapper
    // ends the walk.
    while (context is ContextWrapper) {
        if (context is Activity) return context.window
        context = context.baseContext
    }
    return null
}

/**
 * The view's bounds in its window's coordinates.
 */
internal fun View.getLocationInWindow(): Rect {
    val location = IntArray(2)
    getLocationInWindow(location)
    // For example, a 100x50 view at (10, 20) gives Rect(10, 20, 110, 70).
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}
