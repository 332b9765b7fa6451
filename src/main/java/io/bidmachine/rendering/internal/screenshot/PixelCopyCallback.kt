/*
 * Bridges PixelCopy's integer result to a ScreenshotListener, handing over the bitmap given at
 * construction.
 */
package io.bidmachine.rendering.internal.screenshot

import android.graphics.Bitmap
import android.os.Build
import android.view.PixelCopy
import androidx.annotation.RequiresApi

/**
 * Hands the copied bitmap to the listener when PixelCopy succeeds, otherwise reports failure.
 */
@RequiresApi(Build.VERSION_CODES.O)
internal class PixelCopyCallback(
    private val screenshotListener: ScreenshotListener,
    private val bitmap: Bitmap
) : PixelCopy.OnPixelCopyFinishedListener {

    /**
     * PixelCopy calls this with its result code, and the bitmap reaches the listener only on
     * success.
     */
    override fun onPixelCopyFinished(copyResult: Int) {
        // Any result other than SUCCESS, whatever its cause, goes to onCaptureFailed.
        if (copyResult == PixelCopy.SUCCESS) {
            screenshotListener.onCaptured(bitmap)
        } else {
            screenshotListener.onCaptureFailed()
        }
    }
}
