/*
 * Gathers what the module passes to the Google Mobile Ads SDK: startup, banner dimensions,
 * per-request extras and privacy signals. applyPrivacySettings computes a CCPA restricted-data
 * flag that commonExtras later reads, so it must run before requests are built for the opt-out to
 * reach them. commonExtras also reads the shared consent state to decide on non-personalized ads,
 * and applyExtras adds content URLs only when a feature flag is on.
 */
package e

import android.app.Activity
import android.os.Bundle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.lanbezo.admobmediation.ConsentDefaults
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsBannerSize
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider
import sdkbridge.ConsentBridge

/** What the module hands to the Google Mobile Ads SDK: init, banner sizes, request extras, privacy. */
object AdNetworkExtras {
    /**
     * Written by applyPrivacySettings and read by commonExtras, possibly on different threads;
     * volatile makes the latest write visible to readers.
     */
    @Volatile
    private var restrictedDataProcessing = false

    fun initialize(activity: Activity, listener: FAdsAdmobMediationListener?, params: FAdsParams, onComplete: (InitializationStatus) -> Unit) {
        // onComplete receives the status from the SDK's own completion callback.
        MobileAds.initialize(activity) { status -> onComplete(status) }
    }

    /** Tablets are devices whose smallest screen width is at least 600 dp. */
    fun isTabletScreen(activity: Activity): Boolean = activity.resources.configuration.smallestScreenWidthDp >= 600

    /** The banner size in pixels: adaptive over the screen width, else leaderboard on tablets, else 320x50. */
    fun createBannerSize(activity: Activity, isTablet: Boolean, isAdaptive: Boolean): FAdsBannerSize {
        val size = when {
            // For an adaptive banner, the SDK picks the height for the current screen width in dp.
            isAdaptive -> AdSize.getPortraitAnchoredAdaptiveBannerAdSize(activity, FAdsUtils.getScreenWidthDp(activity))
            isTablet -> AdSize.LEADERBOARD
            else -> AdSize.BANNER
        }
        val height = FAdsUtils.dpToPx(activity, size.height)
        // An adaptive banner spans the full screen width in pixels instead of using its own dp
        // width.
        val width = if (isAdaptive) activity.resources.displayMetrics.widthPixels else FAdsUtils.dpToPx(activity, size.width)
        return FAdsBannerSize(width, height, height)
    }

    /**
     * CCPA: the network SDKs get the CCPA state, and AdMob requests restricted data processing
     * when CCPA applies (as stored, or as just set) and the user opted out.
     */
    fun applyPrivacySettings(activity: Activity, params: FAdsParams) {
        // CCPA counts as applying when the params say so or when the stored consent state already
        // carries a CCPA signal.
        val apply = params.isCcpaApply || ConsentDefaults.consentState.hasCcpaSignal()
        // Opt-out alone does not restrict processing; for example, opt-out true with no CCPA
        // signal leaves the flag false.
        restrictedDataProcessing = apply && params.isCcpaOptOut
        // The network SDKs receive the shared consent state, not these params.
        ConsentBridge.passCcpa(activity, ConsentDefaults.consentState)
    }

    fun openAdInspector(activity: Activity) {
        MobileAds.openAdInspector(activity) { error -> error?.let { FAdsUtils.logIfDebug("ad inspector error: ${it.message}") } }
    }

    /** AdMob extras for every request: "npa" without consent, "rdp" under CCPA opt-out; null when neither. */
    @JvmStatic
    fun commonExtras(): Bundle? {
        val npa = !ConsentDefaults.consentState.canCollectPersonalInformation()
        // Returns null instead of an empty bundle when neither flag applies.
        if (!npa && !restrictedDataProcessing) return null
        return Bundle().apply {
            // Both can appear together; for example, no consent under a CCPA opt-out gives npa="1"
            // as a string and rdp=1 as an int.
            if (npa) putString("npa", "1")
            if (restrictedDataProcessing) putInt("rdp", 1)
        }
    }

    /** Extras tied to the showing activity; none are needed at present. */
    @JvmStatic
    fun activityExtras(activity: Activity): Bundle? = null

    /** With AD_CONTENT_TARGET_URL on, the content URL and neighbouring URLs set through setAdContent. */
    @JvmStatic
    fun applyExtras(featureProvider: FeatureFlagProvider, params: FAdsParams, builder: AdRequest.Builder) {
        // With the feature off, the builder is left untouched.
        if (!featureProvider.isEnabled(AdsFeature.AD_CONTENT_TARGET_URL)) return
        val urls = FAdsUtils.buildContentUrlParams(params)
        (urls["google_content_url"] as? String)?.let { builder.setContentUrl(it) }
        @Suppress("UNCHECKED_CAST")
        (urls["google_neighbouring_content_url_strings"] as? List<String>)?.let { builder.setNeighboringContentUrls(it) }
    }
}
