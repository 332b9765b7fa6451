/*
 * Forwards the OpenWrap startup, passing an empty string when the store URL is null.
 */
package sdkbridge

import mediation.FAdsV4OpenWrap

/** Starts OpenWrap with the config's app store URL. */
object PubmaticBridge {
    fun initialize(storeUrl: String?, isLogEnabled: Boolean) {
        FAdsV4OpenWrap.initOpenWrapSafely(storeUrl ?: "", isLogEnabled)
    }
}
