/*
 * Runs the rendering library's ad state, state-group and screenshot parts once and prints what
 * each reports. A CoroutineAdState goes through load, show, appear and click while an observer
 * prints every event; a state-group string is then applied and queried; finally a red view is
 * captured and its centre pixel printed. The Robolectric main looper is idled after steps that
 * post work to it, so the posted callbacks and the capture result run before the next step.
 */
package example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import io.bidmachine.rendering.internal.CoroutineDispatchers
import io.bidmachine.rendering.internal.groups.DefaultStateGroupController
import io.bidmachine.rendering.internal.groups.StateGroupCondition
import io.bidmachine.rendering.internal.screenshot.ScreenshotCapturer
import io.bidmachine.rendering.internal.screenshot.ScreenshotListener
import io.bidmachine.rendering.internal.state.AdEvent
import io.bidmachine.rendering.internal.state.AdState
import io.bidmachine.rendering.internal.state.AdStateObserver
import io.bidmachine.rendering.internal.state.CoroutineAdState
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Drives an ad's state through a load and a show, applies a state-group string and captures the
 * ad's view, printing what each part answers.
 * Run: mvn -q test -Dtest=AdStateExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AdStateExample {
        @Test
        fun run() {
                val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
                val mainLooper = shadowOf(Looper.getMainLooper())
                // Routes Android log output to stdout so library logs appear next to the prints.
                ShadowLog.stream = System.out

                val state = CoroutineAdState("example-banner", CoroutineDispatchers())
                // Each event is printed with the ready and shown flags as they are when the
                // observer runs.
                state.addObserver(object : AdStateObserver {
                        override fun onStateChanged(source: AdState, event: AdEvent) {
                                println("observer: $event (ready=${source.isReady()}, shown=${source.isShown()})")
                        }
                })
                state.scope.launch { println("scope: loading coroutine runs on the main thread") }
                // Load, then show, in the order the state expects; completeLoad(true) reports a
                // successful load.
                state.startLoading()
                mainLooper.idle()
                state.completeLoad(true)
                state.initiateShow()
                state.show()
                state.setAppeared(true)
                state.click()

                // The controller starts with the group "default".
                val groups = DefaultStateGroupController(listOf("default"))
                val condition = StateGroupCondition(groups)
                // The printed isActive values show which groups this string turned on or off.
                groups.applyStateGroups("&video !banner endcard")
                for (name in listOf("video", "banner", "endcard", "default")) {
                        println("group $name active: ${groups.isActive(name)}")
                }
                // Both conditions are printed, to show how a group list is judged against the
                // groups now active.
                println("condition [banner, endcard] blocked: ${condition.isBlocked(listOf("banner", "endcard"))}")
                println("condition [banner, video] blocked: ${condition.isBlocked(listOf("banner", "video"))}")

                // Red fill, so a successful capture shows a red centre pixel.
                val adView = View(activity).apply { setBackgroundColor(Color.RED) }
                activity.setContentView(FrameLayout(activity).apply { addView(adView, 200, 100) })
                // Lets the layout pass run, so the 200 by 100 view has a size before capture.
                mainLooper.idle()
                ScreenshotCapturer.capture(adView, Handler(Looper.getMainLooper()), object : ScreenshotListener {
                        override fun onCaptured(bitmap: Bitmap) {
                                // The ARGB colour is printed as eight hex digits.
                                val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
                                println("screenshot: ${bitmap.width}x${bitmap.height}, centre pixel #%08X".format(pixel))
                        }
                        override fun onCaptureFailed() {
                                println("screenshot: failed")
                        }
                })
                // The capture result is delivered through the main-looper handler, so it prints
                // only once the looper is drained.
                mainLooper.idle()

                // Disappear, finish, then destroy. The last print checks that destroy cancelled
                // the scope.
                state.setAppeared(false)
                state.finish()
                state.destroy()
                println("after destroy: scope active=${state.scope.isActive}, ready=${state.isReady()}")
        }
}
