/*
 * Shows the consent dialog in a WebView it builds itself and turns page events and consent: scheme
 * links into listener calls. The WebView is created in the constructor, so it exists before any
 * load. loadDialogContent, render-process recovery and RenderTimeoutController's retries all
 * reload the HTML stored in the view model's local repository. A base URL update sent by the page
 * changes what those later reloads use.
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalmelio.xcmp.data.common.remote.dto.FormError

class ConsentWebViewClient(
    private val activity: Activity,
    private val stateViewModel: ConsentViewModel,
    private val urlSchemeActionUseCase: UrlSchemeActionUseCase
) : WebViewClient(), ConsentWebView {

    private lateinit var webView: WebView
    private var listener: ConsentListener? = null

    init {
        createWebView()
    }

    override fun getWebView(): WebView = webView

    override fun setCallback(callback: ConsentDialogController.WebViewCallback) {
        this.listener = callback
    }

    /**
     * The elvis branch runs only when no HTML is cached, because the let block otherwise yields
     * Unit. A null base URL is passed through unchanged. The catch covers a WebView that
     * createWebView could not build.
     */
    override fun loadDialogContent() {
        try {
            stateViewModel.stateLocalRepository.getHtmlContent()?.let { html ->
                webView.loadDataWithBaseURL(stateViewModel.stateLocalRepository.getBaseUrl(), html, "text/html", "UTF-8", null)
            } ?: listener?.onError("Dialog content is empty", null)
        } catch (e: UninitializedPropertyAccessException) {
            listener?.onError("No WebView installed", null)
        }
    }

    /**
     * runCatching swallows any failure, leaving webView uninitialized when no WebView can be
     * created. Pinning text zoom at 100 keeps system font scaling from resizing the dialog.
     */
    fun createWebView() {
        runCatching {
            webView = WebView(activity)
            webView.webViewClient = this
            webView.settings.useWideViewPort = true
            webView.settings.javaScriptEnabled = true
            webView.settings.textZoom = 100
            // Make WebView background transparent
            webView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        Logger.log("onPageFinished, url: $url. [TEMP LOG]", null)
        listener?.onPageFinished()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        listener?.onError("url: ${request?.url}, description: ${error?.description}", null)
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only this client's own WebView, killed by the system to reclaim memory, is recreated.
            // After a crash, returning false leaves the system's default handling in place.
            if (view == webView && detail?.didCrash() == false) {
                // Don't allow the WebView to be reused afterwards.
                Logger.log("System killed the WebView rendering process to reclaim memory. Recreating..", null)
                // The dead instance is destroyed first. createWebView then replaces the field, and
                // loadDialogContent reloads the cached HTML into the new view.
                webView.destroy()
                createWebView()
                loadDialogContent()
                return true
            }
        }
        return false
    }

    /**
     * The request-based and string-based overloads both go through handleUrl. Returning true stops
     * the WebView from loading the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = handleUrl(request?.url)

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = handleUrl(Uri.parse(url))

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        listener?.onError("url: $failingUrl, description: $description", null)
    }

    override fun destroy() {
        webView.destroy()
    }

    /**
     * Any consent: URL returns true, even with a missing or unknown action, so it never reaches
     * the page. Other schemes return false and load normally. A throw while parsing ends the form
     * with FormError code 1 and also returns false.
     */
    fun handleUrl(uri: Uri?): Boolean { return try {
        if (uri?.scheme == "consent") {
            uri.getQueryParameter("action")?.let { action ->
                when (action) {
                    "write" -> urlSchemeActionUseCase.parseFormValues(uri).let { formValues ->
                        Logger.log("Action [write]: $formValues", null)
                        listener?.onWrite(formValues)
                        listener?.onWriteKeys(formValues.keys)
                    }
                    "complete" -> {
                        Logger.log("Action [complete]", null)
                        listener?.onFinished(null)
                    }
                    "error" -> urlSchemeActionUseCase.parseMessage(uri).let { message ->
                        Logger.log("Action [error]: $message", null)
                        // An error action with no message is consumed silently. With a message,
                        // the listener gets onError and then onFinished with FormError code 5.
                        if (message != null) {
                            listener?.onError(message, true)
                            listener?.onFinished(FormError(5, message))
                        }
                    }
                    "internal-write" -> urlSchemeActionUseCase.parseFormValues(uri).let { formValues ->
                        Logger.log("Action [internal-write]: $formValues", null)
                        listener?.onInternalWrite(formValues)
                        listener?.onInternalWriteKeys(formValues.keys)
                    }
                    "browser" -> urlSchemeActionUseCase.parseMessage(uri).let { message ->
                        Logger.log("Action [browser]: $message", null)
                        listener?.onBrowser(message)
                    }
                    "update-baseurl" -> urlSchemeActionUseCase.parseMessage(uri).let { message ->
                        Logger.log("Action [update-baseurl]: $message", null)
                        if (message != null) {
                            // Only the stored base URL changes here and the page is not reloaded,
                            // so the new URL takes effect on the next loadDialogContent.
                            stateViewModel.stateLocalRepository.setBaseUrl(message)
                        }
                    }
                    else -> {}
                }
            }
            return true
        }
        false
    } catch (e: Throwable) {
        Logger.log("WebView client shouldOverrideUrlLoading, error: ${e.message}", null)
        listener?.onFinished(FormError(1, e.message.toString()))
        false
    } }
}
