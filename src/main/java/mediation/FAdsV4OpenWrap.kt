/*
 * Configures the PubMatic OpenWrap SDK when given a valid store URL: it sets the application's
 * store URL, turns location access off and maps the log flag to All or Off. Callers go through
 * initOpenWrapSafely, which runs the private setup inside FAdsV4SafeRunner.runSafely.
 */
package mediation

import com.lanbezo.admobmediation.FAdsV4SafeRunner
import com.lanbezo.admobmediation.FAdsUtils
import com.pubmatic.sdk.common.OpenWrapSDK
import com.pubmatic.sdk.common.models.POBApplicationInfo

import java.net.URL

/**
 * OpenWrap configuration: store URL, location access and log level.
 */
class FAdsV4OpenWrap {
    companion object OpenWrapInitializer {
        private fun initOpenWrap(storeUrl: String, isLogEnabled: Boolean) {
            // An invalid URL skips every setting, including location access and the log level, not
            // just the store URL.
            if (!FAdsUtils.isValidUrl(storeUrl)) {
                return
            }
            OpenWrapSDK.setApplicationInfo(
                POBApplicationInfo().apply {
                    storeURL = URL(storeUrl)
                },
            )
            OpenWrapSDK.allowLocationAccess(false)
            OpenWrapSDK.setLogLevel(if (isLogEnabled) OpenWrapSDK.LogLevel.All else OpenWrapSDK.LogLevel.Off)
        }

        fun initOpenWrapSafely(storeUrl: String, isLogEnabled: Boolean) {
            FAdsV4SafeRunner.runSafely {
                initOpenWrap(storeUrl, isLogEnabled)
            }
        }
    }
}
