/*
 * Supplies the device id through a replaceable provider interface, with a default that reads
 * ANDROID_ID and falls back to FAdsUtils.unknownValue.
 */
package com.lanbezo.admobmediation

import android.content.Context
import android.provider.Settings

/** The device id sent as "udgid" with ad_initialized. */
fun interface UdgidProvider {
    fun getUdgid(context: Context): String
}

object UdgidProviders {
    /** Settings.Secure.ANDROID_ID, or "unknown". */
    @JvmField
    val DEFAULT = UdgidProvider { context ->
        try {
            // A null id and any thrown error give the same fallback, so the provider always
            // returns a String.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: FAdsUtils.unknownValue
        } catch (t: Throwable) {
            FAdsUtils.unknownValue
        }
    }
}
