/*
 * Called for each started activity together with the listed class-name prefixes; matching
 * activities are opted out of edge-to-edge layout when the feature flag allows it.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import android.os.Build
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider

/**
 * Activities the module did not start (ad SDK activities). With ADS_EDGE_TO_EDGE_SUPPORT on, a
 * started activity whose class name begins with a listed prefix is laid out inside the system
 * bars, so an ad's close button is not drawn under them.
 */
object ForeignActivityHandler {
    fun onActivityStarted(activity: Activity, listed: List<String>?, featureProvider: FeatureFlagProvider) {
        // When the flag is off or there is no list, nothing is touched.
        if (!featureProvider.isEnabled(AdsFeature.ADS_EDGE_TO_EDGE_SUPPORT) || listed == null) return
        val name = activity.javaClass.name
        // Empty prefixes are skipped because every name starts with the empty string;
        // setDecorFitsSystemWindows exists from API 30 (R) on, so older devices are left as they
        // are.
        if (listed.any { it.isNotEmpty() && name.startsWith(it) } && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            FAdsUtils.logIfDebug("fit system windows for $name")
            activity.window?.setDecorFitsSystemWindows(true)
        }
    }
}
