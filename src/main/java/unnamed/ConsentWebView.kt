/*
 * Contracts for the consent web view, which exposes its WebView, takes the dialog callback and
 * loads content, and for a cancellable renderer with finished and timeout callbacks.
 */
package unnamed

import android.webkit.WebView

interface ConsentWebView {
    fun getWebView(): WebView
    fun setCallback(callback: ConsentDialogController.WebViewCallback)
    fun loadDialogContent()
    fun destroy()
}

internal interface WebRenderer {
    fun onRenderFinished()
    fun startRendering(webViewClient: ConsentWebView, onRendered: () -> Unit, onTimeout: () -> Unit)
    fun cancel()
}
