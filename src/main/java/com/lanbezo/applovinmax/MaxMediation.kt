/*
 * Wraps the AppLovin MAX SDK calls the module uses. Several settings calls fall back to the SDK's
 * own context when no activity is given, and they do nothing when neither is available. Calls that
 * change privacy or the deferred config report a status string to the single SdkStatusListener, if
 * one is set. initialize() applies verbose logging and the extra parameters before starting the
 * SDK, so they are in place when initialization runs.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import android.content.Context
import bannermodel.BannerSize
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import logging.FAdsLogger
import status.SdkStatusListener

/** The module's one door to the AppLovin MAX SDK: init, settings, privacy and banner sizes. */
object MaxMediation {
    private var statusListener: SdkStatusListener? = null

    fun setStatusListener(activity: Activity?, listener: SdkStatusListener?) {
        statusListener = listener
    }

    fun setVerboseLogging(activity: Activity?, enabled: Boolean) {
        // With no activity and no SDK context, the call returns without changing anything.
        val context: Context = activity ?: AppLovinSdk.context() ?: return
        AppLovinSdk.getInstance(context).settings.setVerboseLogging(enabled)
    }

    /** The deferred config goes to MAX as an extra parameter named by flag (or "deferred_config"). */
    fun applyDeferredConfig(context: Context, config: String?, flag: String?) {
        // A null or empty config sets nothing and reports no status.
        if (config.isNullOrEmpty()) return
        AppLovinSdk.getInstance(context).settings.setExtraParameter(flag ?: "deferred_config", config)
        statusListener?.onStatusChanged("deferred_config_applied")
    }

    fun applyMediationSettings(activity: Activity, settings: Map<String, String>?) {
        val sdkSettings = AppLovinSdk.getInstance(activity).settings
        // A null map leaves the settings unchanged.
        settings?.forEach { (key, value) -> sdkSettings.setExtraParameter(key, value) }
    }

    fun grantConsent(activity: Activity) {
        AppLovinPrivacySettings.setHasUserConsent(true, activity)
        statusListener?.onStatusChanged("consent_granted")
    }

    fun revokeConsent(activity: Activity) {
        AppLovinPrivacySettings.setHasUserConsent(false, activity)
        statusListener?.onStatusChanged("consent_revoked")
    }

    /** "Do not sell" is set to the opt-out only where CCPA applies. */
    fun setCcpa(activity: Activity?, apply: Boolean, optOut: Boolean) {
        // The fallback matches setVerboseLogging. Without any context, no privacy change is made
        // and no status is reported.
        val context: Context = activity ?: AppLovinSdk.context() ?: return
        AppLovinPrivacySettings.setDoNotSell(apply && optOut, context)
        statusListener?.onStatusChanged("ccpa_updated")
    }

    fun isTablet(activity: Activity): Boolean = AppLovinSdkUtils.isTablet(activity)

    /** The init params go to MAX as extra parameters; adUnitIds (may be null) are pre-cached. */
    fun initialize(
        activity: Activity,
        listener: FAdsApplovinMaxListener?,
        initListener: AppLovinSdk.SdkInitializationListener,
        key: String?,
        params: Map<String, String>?,
        adUnitIds: List<*>?,
        debug: Boolean
    ) {
        val sdk = AppLovinSdk.getInstance(activity)
        sdk.settings.setVerboseLogging(debug)
        params?.forEach { (k, v) -> sdk.settings.setExtraParameter(k, v) }
        FAdsLogger.logger.log("MAX initialize, ad units for cache: %s", adUnitIds)
        // Non-strings, empty ids and duplicates are removed, keeping first-seen order. For
        // example, ["a", 3, "", "a", "b"] becomes ["a", "b"]. A null list stays null.
        val units = adUnitIds?.filterIsInstance<String>()?.filter { it.isNotEmpty() }?.distinct()
        sdk.initialize(AppLovinSdkInitializationConfiguration.builder(key ?: "").setAdUnitIds(units).build(), initListener)
    }

    /** A leaderboard on tablets, a banner otherwise; adaptive takes the full screen width. */
    fun getBannerSize(activity: Activity, tablet: Boolean, adaptive: Boolean): BannerSize {
        val format = if (tablet) MaxAdFormat.LEADER else MaxAdFormat.BANNER
        // Adaptive sizing uses the format's adaptive size for this activity; otherwise the fixed
        // format size is used (320x50 dp for BANNER).
        val size = if (adaptive) format.getAdaptiveSize(activity) else format.size
        // The dp sizes are kept, and pixel sizes are added. On a density-2 screen, 320x50 dp
        // becomes 640x200...
        return BannerSize(size.width, size.height, AppLovinSdkUtils.dpToPx(activity, size.width),
            AppLovinSdkUtils.dpToPx(activity, size.height))
    }
}
