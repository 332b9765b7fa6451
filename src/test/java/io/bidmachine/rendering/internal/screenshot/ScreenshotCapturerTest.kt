/*
 * Checks ScreenshotCapturer.capture with a listener that records the outcome as "WxH" or "failed".
 * capture() passes a Handler on the main looper and then drains that looper, so results delivered
 * through the handler are in place before the outcome is read. A laid-out 120x80 view is expected
 * to give a 120x80 bitmap, and a view with no window or no size is expected to fail.
 */
package io.bidmachine.rendering.internal.screenshot

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenshotCapturerTest {

    private class Result : ScreenshotListener {
        /**
         * "none" remains if neither callback runs, so a missing callback shows up as a failed
         * assertion instead of passing silently.
         */
        var outcome = "none"
        override fun onCaptured(bitmap: Bitmap) {
            outcome = "${bitmap.width}x${bitmap.height}"
        }
        override fun onCaptureFailed() {
            outcome = "failed"
        }
    }

    private fun capture(view: View): String {
        val result = Result()
        ScreenshotCapturer.capture(view, Handler(Looper.getMainLooper()), result)
        shadowOf(Looper.getMainLooper()).idle()
        return result.outcome
    }

    @Test
    fun laidOutViewIsCopiedAtItsSize() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(view, 120, 80) })
        // Draining the looper lets layout give the view its 120x80 size before the capture.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("120x80", capture(view))
    }

    @Test
    fun viewWithoutWindowOrSizeFails() {
        // Two failure cases: a view built on the application context and never attached, then a
        // view built on an activity but never added to it, so it has no window and a zero size.
        assertEquals("failed", capture(View(RuntimeEnvironment.getApplication())))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals("failed", capture(View(activity)))
    }
}
