package com.lanbezo.admobmediation.interstitial

import android.app.Activity
import com.lanbezo.admobmediation.AdsErrorEvent
import com.lanbezo.admobmediation.AdsFunctionCallback
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsFailToShowUseCase
import com.lanbezo.admobmediation.FAdsLogger
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider
import com.lanbezo.admobmediation.reporting.UserReportingCommon
import usecase.BackgroundTimeTrackingUseCase
import usecase.InterstitialReportingThresholdUseCase

/**
 * Exposes AdmobInterstitialAd through InterstitialAdApi. Each call goes either to the wrapped ad
 * or to the fail-to-show tracker.
 */
class InterstitialAd2(
    activity: Activity,
    params: FAdsParams,
    listener: FAdsAdmobMediationListener?,
    fadsUserReportingCommon: UserReportingCommon,
    private val featureFlags: FeatureFlagProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsInterstitialReportingThresholdUseCase: InterstitialReportingThresholdUseCase,
    private val failToShowTracker: FAdsFailToShowUseCase
) : InterstitialAdApi {

    /**
     * Must stay above interstitialAd. Property initializers run in declaration order, so this
     * lambda has to exist before apply registers it.
     */
    private val onCancel: () -> Unit = {
        reportInterstitialFailure()
    }

    private val interstitialAd = AdmobInterstitialAd(
        activity,
        params,
        listener,
        fadsUserReportingCommon,
        featureFlags,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsInterstitialReportingThresholdUseCase
    ).apply {
        // A cancel from the wrapped ad is counted as an interstitial fail-to-show.
        setCancelCallback(onCancel)
    }

    override fun isAdAvailable(): Boolean {
        return interstitialAd.isLoaded
    }

    override fun release() {
        interstitialAd.startProtection()
    }

    override fun handleTestOptions() {
        // FAIL_TO_PLAY is checked first and wins when both test flags are on. It records a
        // fail-to-show, then fires onShowFailed with a synthetic error instead of showing.
        if (featureFlags.isFeatureEnabled(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            FAdsLogger.logIfDebug("!!!_ATTENTION_!!! Interstitial option fail to play is enabled.")
            reportInterstitialFailure()
            interstitialAd.onShowFailed(
                interstitialAd.adUnit,
                "TestFailToPlay",
                interstitialAd.creativeId,
                AdsErrorEvent(AdsErrorEvent.AdsEventType.AD_FAIL_TO_PLAY_INTER)
            )
        } else if (featureFlags.isFeatureEnabled(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            // With FAIL_TO_SHOW on, the ad is neither shown nor reported as failed; only a debug
            // line is logged.
            FAdsLogger.logIfDebug("!!!_ATTENTION_!!! Interstitial option fail to show is enabled.")
        } else {
            interstitialAd.show()
        }
    }

    override fun getLoadTimestamp(): Long {
        return interstitialAd.lastCloseTime
    }

    override fun getAdUnitId(): String {
        return interstitialAd.adUnit
    }

    override fun setPlacementId(mediationId: String?) {
        interstitialAd.placement = mediationId
    }

    override fun clearState() {
        interstitialAd.forceShowFailure()
    }

    override fun isShowing(): Boolean {
        return interstitialAd.isShowCalled
    }

    override fun getErrorMessage(): String? {
        return interstitialAd.placement
    }

    override fun reportInterstitialFailure() {
        // The test path and the cancel callback both end here, tracked under the type
        // "interstitial".
        failToShowTracker.trackFailToShow("interstitial")
    }

    override fun getActivity(): Activity? {
        return interstitialAd.activity
    }

    override fun setMuted(isMuted: Boolean) {
        interstitialAd.isActive = isMuted
    }

    override fun setShowOnLoad(isShown: Boolean) {
        interstitialAd.setShowCallFlag(isShown)
    }

    override fun setAdsParams(params: FAdsParams) {
        interstitialAd.updateParams(params)
    }

    override fun setListener(listener: FAdsAdmobMediationListener?) {
        interstitialAd.setListener(listener)
    }

    override fun setCustomTag(tag: String?) {
        interstitialAd.setTag(tag)
    }

    override fun loadAd() {
        interstitialAd.destroy()
    }

    override fun registerCallback(type: String, functionCallback: AdsFunctionCallback) {
        // The callback is stored on the fail-to-show tracker under its type, not on the wrapped
        // ad.
        failToShowTracker.setFunctionCallback(type, functionCallback)
    }
}
