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
 * Same InterstitialAdApi contract as InterstitialAd2, backed by AdmobPreloadingInterstitialAd. The
 * listener must be non-null at construction, though setListener still accepts null.
 */
class PreloadingInterstitialAd(
    activity: Activity,
    params: FAdsParams,
    listener: FAdsAdmobMediationListener,
    fadsUserReportingCommon: UserReportingCommon,
    private val featureFlagsProvider: FeatureFlagProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsInterstitialReportingThresholdUseCase: InterstitialReportingThresholdUseCase,
    private val failToShowTracker: FAdsFailToShowUseCase
) : InterstitialAdApi {

    /**
     * Must stay above interstitialAd, because initializers run in declaration order and apply
     * below hands this lambda over.
     */
    private val onCancel: () -> Unit = {
        reportInterstitialFailure()
    }

    private val interstitialAd = AdmobPreloadingInterstitialAd(
        activity,
        params,
        listener,
        fadsUserReportingCommon,
        featureFlagsProvider,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsInterstitialReportingThresholdUseCase
    ).apply {
        // A cancel from the preloading ad is counted as an interstitial fail-to-show.
        setCancelTrigger(onCancel)
    }

    override fun isAdAvailable(): Boolean {
        return interstitialAd.isAdAvailable
    }

    override fun release() {
        interstitialAd.protectIfNeeded()
    }

    override fun handleTestOptions() {
        // FAIL_TO_PLAY takes precedence over FAIL_TO_SHOW. It records a fail-to-show and reports a
        // synthetic AD_FAIL_TO_PLAY_INTER error using the current ad unit and response id.
        if (featureFlagsProvider.isFeatureEnabled(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            FAdsLogger.logIfDebug("!!!_ATTENTION_!!! [Interstitial AdMobPreloading] option fail to play is enabled.")
            reportInterstitialFailure()
            interstitialAd.onShowFailed(
                interstitialAd.adUnitId,
                "TestFailToPlay",
                interstitialAd.responseId,
                AdsErrorEvent(AdsErrorEvent.AdsEventType.AD_FAIL_TO_PLAY_INTER)
            )
        } else if (featureFlagsProvider.isFeatureEnabled(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            // With only FAIL_TO_SHOW on, nothing is shown and nothing is reported; only a debug
            // line is logged.
            FAdsLogger.logIfDebug("!!!_ATTENTION_!!! [Interstitial AdMobPreloading] option fail to show is enabled.")
        } else {
            interstitialAd.showAd()
        }
    }

    override fun getLoadTimestamp(): Long {
        return interstitialAd.lastShownTime
    }

    override fun getAdUnitId(): String {
        return interstitialAd.adUnitId
    }

    override fun setPlacementId(mediationId: String?) {
        interstitialAd.placement = mediationId
    }

    override fun clearState() {
        interstitialAd.failToShowForTest()
    }

    override fun isShowing(): Boolean {
        return interstitialAd.isShowCalled
    }

    override fun getErrorMessage(): String? {
        return interstitialAd.placement
    }

    override fun reportInterstitialFailure() {
        // Shares the "interstitial" type with InterstitialAd2, so both implementations count into
        // the same bucket.
        failToShowTracker.trackFailToShow("interstitial")
    }

    override fun getActivity(): Activity? {
        return interstitialAd.activity
    }

    override fun setShowOnLoad(isShown: Boolean) {
        interstitialAd.setShowInProgress(isShown)
    }

    override fun setMuted(isMuted: Boolean) {
        interstitialAd.isActive = isMuted
    }

    override fun setAdsParams(params: FAdsParams) {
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
        // Registration goes to the shared fail-to-show tracker under its type, so it does not
        // depend on which interstitial implementation is active.
        failToShowTracker.setFunctionCallback(type, functionCallback)
    }
}
