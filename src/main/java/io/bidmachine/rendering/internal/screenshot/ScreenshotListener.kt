/*
 * Receives one of two outcomes of a screenshot: the bitmap, or a failure.
 */
package io.bidmachine.rendering.internal.screenshot

import android.graphics.Bitmap

internal interface ScreenshotListener {

    fun onCaptured(bitmap: Bitmap)

    fun onCaptureFailed()
}
