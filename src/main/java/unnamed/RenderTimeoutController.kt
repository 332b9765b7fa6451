/*
 * Loads the consent dialog and arms a 10 s timeout on the main thread, which onRenderFinished
 * removes when rendering succeeds. On the first expiry the content is reloaded and the timer
 * re-armed. A render that keeps failing therefore gives up after about 20 s, calling onTimeout and
 * then tearing the WebView down through cancel.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Manages the 10 s rendering timeout. Retries once on the first miss; cancels unconditionally on the second.
 */
internal class RenderTimeoutController : WebRenderer {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Never set back to true, so the single retry is available once per instance, not once per
     * startRendering call.
     */
    private val firstAttempt = AtomicBoolean(true)

    private var timeoutRunnable: Runnable? = null
    private var onRendered: (() -> Unit)? = null
    private var onTimeout: (() -> Unit)? = null
    private var webViewClient: ConsentWebView? = null

    override fun onRenderFinished() {
        timeoutRunnable?.let {
            handler.removeCallbacks(it)
            timeoutRunnable = null
        }
        // After cancel this callback is null, so a late render report does nothing.
        onRendered?.invoke()
    }

    override fun startRendering(webViewClient: ConsentWebView, onRendered: () -> Unit, onTimeout: () -> Unit) {
        this.onRendered = onRendered
        this.onTimeout = onTimeout
        this.webViewClient = webViewClient
        scheduleTimeout(webViewClient)
    }

    override fun cancel() {
        timeoutRunnable?.let {
            handler.removeCallbacks(it)
            timeoutRunnable = null
        }
        // Errors from stopping or destroying, such as an uninitialized WebView, are swallowed so
        // that the fields below are always cleared.
        runCatching {
            webViewClient?.getWebView()?.apply {
                stopLoading()
            }
            webViewClient?.destroy()
        }
        webViewClient = null
        onRendered = null
        onTimeout = null
    }

    fun scheduleTimeout(webViewClient: ConsentWebView) {
        timeoutRunnable?.let {
            handler.removeCallbacks(it)
            timeoutRunnable = null
        }
        timeoutRunnable = Runnable {
            if (firstAttempt.get()) {
                firstAttempt.set(false)
                scheduleTimeout(webViewClient)
                Logger.log("Rendering timeout. Second attempt at rendering", null)
            } else {
                onTimeout?.invoke()
                cancel()
            }
        }.also { handler.postDelayed(it, TIMEOUT_INTERVAL) }

        webViewClient.loadDialogContent()
    }

    private companion object {
        const val TIMEOUT_INTERVAL = 10 * 1_000L
    }
}
