/*
 * Reports the system WebView package name and version, or "unknown" when there is no package or
 * the call throws.
 */
package com.lanbezo.admobmediation.system

import android.content.Context
import android.webkit.WebView

object FAdsV4WebViewInfo {
    /** "package versionName" of the system WebView, or "unknown". */
    @JvmStatic
    fun getWebViewVersion(context: Context): String = try {
        // getCurrentWebViewPackage exists only from API 26; on older devices the catch returns
        // "unknown".
        WebView.getCurrentWebViewPackage()?.let { "${it.packageName} ${it.versionName}" } ?: "unknown"
    } catch (t: Throwable) {
        "unknown"
    }
}
