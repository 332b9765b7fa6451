/*
 * Two callback contracts for the consent dialog: ConsentListener's eight methods carry errors,
 * page load, written values or keys, the finish result and browser requests, and WebViewCallback
 * adds nothing and only nests that same set under ConsentDialogController.
 */
package unnamed

import com.dalmelio.xcmp.data.common.remote.dto.FormError

/**
 * What the consent dialog reports while it is shown.
 */
interface ConsentListener {
    fun onError(message: String, isFatal: Boolean?)
    fun onPageFinished()
    fun onWrite(values: Map<String, Any?>)
    fun onWriteKeys(keys: Set<String>)
    fun onFinished(error: FormError?)
    fun onInternalWrite(values: Map<String, Any?>)
    fun onInternalWriteKeys(keys: Set<String>)
    fun onBrowser(url: String?)
}

interface ConsentDialogController {
    interface WebViewCallback : ConsentListener
}
