/*
 * Copies what a view currently shows in its window into a new ARGB_8888 bitmap with PixelCopy. The
 * result arrives through PixelCopyCallback on the given handler. Each failure found here ends the
 * call after one onCaptureFailed: old Android, no window, or a throw from allocation or the
 * request.
 */
package io.bidmachine.rendering.internal.screenshot

import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.view.PixelCopy
import android.view.View
import io.bidmachine.util.findWindow
import io.bidmachine.util.getLocationInWindow

internal object ScreenshotCapturer {

    fun capture(view: View, handler: Handler, screenshotListener: ScreenshotListener) {
        // PixelCopy.request with a Window needs API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            screenshotListener.onCaptureFailed()
            return
        }

        val window = view.findWindow()
        if (window == null) {
            screenshotListener.onCaptureFailed()
            return
        }

        val bounds = view.getLocationInWindow()

        val bmp = try {
            // Sized to the view's bounds in its window. A zero width or height makes createBitmap
            // throw, which is reported as a failure.
            Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888)
        } catch (th: Throwable) {
            screenshotListener.onCaptureFailed()
            return
        }

        val pixelCopyCallback = PixelCopyCallback(screenshotListener, bmp)
        try {
            PixelCopy.request(window, bounds, bmp, pixelCopyCallback, handler)
        } catch (th: Throwable) {
            screenshotListener.onCaptureFailed()
        }
    }
}
