/*
 * Adapts an InterstitialAdManager to the InterstitialController interface, building the manager
 * from the constructor arguments. Most calls are forwarded to it unchanged, while fail-to-show
 * reporting and closed callbacks go to failToShowTracker instead. The manager receives onCancel,
 * so a cancellation it triggers runs the same tracking as a direct cancelProtection call. show
 * checks the two interstitial test flags first and reaches the manager's show only when both are
 * off.
 */
package com.lanbezo.admobmediation.interstitial

import android.app.Activity
import com.lanbezo.admobmediation.AdsErrorEvent
import com.lanbezo.admobmediation.AdsFunctionCallback
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsFailToShowUseCase
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider
import com.lanbezo.admobmediation.reporting.ReportingSink
import usecase.BackgroundTimeTrackingUseCase
import usecase.InterstitialReportingThresholdUseCase

/**
 * Exposes AdmobInterstitialAd through InterstitialController. Each call goes either to the wrapped ad
 * or to the fail-to-show tracker.
 */
class InterstitialAd2(
    activity: Activity,
    params: FAdsParams,
    listener: FAdsAdmobMediationListener?,
    fadsUserReportingCommon: ReportingSink,
    private val featureFlags: FeatureFlagProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsInterstitialReportingThresholdUseCase: InterstitialReportingThresholdUseCase,
    private val failToShowTracker: FAdsFailToShowUseCase
) : InterstitialController {

    /**
     * Declared before interstitialAd because property initializers run in declaration order, so
     * this lambda already exists when the apply block below registers it.
     */
    private val onCancel: () -> Unit = {
        cancelProtection()
    }

    private val interstitialAd = InterstitialAdManager(
        activity,
        params,
        listener,
        fadsUserReportingCommon,
        featureFlags,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsInterstitialReportingThresholdUseCase
    ).apply {
        setCancelProtectionCallback(onCancel)
    }

    override fun isLoaded(): Boolean {
        return interstitialAd.isLoaded()
    }

    override fun resume() {
        interstitialAd.startProtection()
    }

    /**
     * The fail-to-play test flag wins over fail-to-show. Fail-to-play records a fail-to-show and
     * then hands the manager a synthetic AD_FAIL_TO_PLAY_INTER failure carrying the real ad unit
     * and creative id. Fail-to-show only logs, so no ad appears and no failure is raised from
     * here.
     */
    override fun show() {
        if (featureFlags.isEnabled(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            FAdsUtils.logIfDebug("!!!_ATTENTION_!!! Interstitial option fail to play is enabled.")
            cancelProtection()
            interstitialAd.onShowFailed(
                interstitialAd.getAdUnit(),
                "TestFailToPlay",
                interstitialAd.getCreativeId(),
                AdsErrorEvent(AdsErrorEvent.AdsEventType.AD_FAIL_TO_PLAY_INTER).toLoadAdError()
            )
        } else if (featureFlags.isEnabled(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            FAdsUtils.logIfDebug("!!!_ATTENTION_!!! Interstitial option fail to show is enabled.")
        } else {
            interstitialAd.show()
        }
    }

    override fun getLastShowTime(): Long {
        // The manager's last close time is reported as the last show time.
        return interstitialAd.getLastCloseTime()
    }

    override fun getAdUnit(): String {
        return interstitialAd.getAdUnit()
    }

    override fun setPlacement(placement: String?) {
        interstitialAd.setPlacement(placement)
    }

    override fun resetShowState() {
        // Resetting goes through the manager's forceShowFailure rather than clearing any local
        // state.
        interstitialAd.forceShowFailure()
    }

    override fun isShowing(): Boolean {
        return interstitialAd.isShowCalled
    }

    override fun getPlacement(): String? {
        return interstitialAd.getPlacement()
    }

    override fun cancelProtection() {
        // Only records a fail-to-show under the "interstitial" type; the manager is not called.
        failToShowTracker.trackFailToShow("interstitial")
    }

    override fun getActivity(): Activity? {
        return interstitialAd.activity
    }

    override fun setActive(active: Boolean) {
        interstitialAd.setActive(active)
    }

    override fun setShowCalled(isShown: Boolean) {
        interstitialAd.setShowCallFlag(isShown)
    }

    override fun updateParams(params: FAdsParams) {
        interstitialAd.setFadsParamsUpdated(params)
    }

    override fun setListener(listener: FAdsAdmobMediationListener?) {
        interstitialAd.setListener(listener)
    }

    override fun setExtraData(tag: String?) {
        interstitialAd.setTag(tag)
    }

    override fun destroy() {
        interstitialAd.destroy()
    }

    override fun setOnClosedCallback(type: String, functionCallback: AdsFunctionCallback) {
        // The callback is stored with the fail-to-show tracker under the given type, not on the ad
        // manager.
        failToShowTracker.setFunctionCallback(type, functionCallback)
    }
}
