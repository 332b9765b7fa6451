/*
 * Provides the InterstitialController operations on top of an FAdsInterstitialPreloadManager,
 * which the class creates from its constructor arguments. Most calls map directly onto manager
 * properties or methods, while cancelProtection and setOnClosedCallback go to failToShowTracker.
 * The manager gets onCancel as its cancel trigger, which ties its cancellations to the same
 * fail-to-show tracking. show applies the interstitial test flags before the manager's showAd is
 * reached.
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
 * Same InterstitialController contract as InterstitialAd2, backed by AdmobPreloadingInterstitialAd. The
 * listener must be non-null at construction, though setListener still accepts null.
 */
class PreloadingInterstitialAd(
    activity: Activity,
    params: FAdsParams,
    listener: FAdsAdmobMediationListener?,
    fadsUserReportingCommon: ReportingSink,
    private val featureFlagsProvider: FeatureFlagProvider,
    fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase,
    fAdsInterstitialReportingThresholdUseCase: InterstitialReportingThresholdUseCase,
    private val failToShowTracker: FAdsFailToShowUseCase
) : InterstitialController {

    /**
     * Must stay above interstitialAd: initializers run in declaration order, and the apply block
     * below hands this lambda to setCancelTrigger.
     */
    private val onCancel: () -> Unit = {
        cancelProtection()
    }

    private val interstitialAd = FAdsInterstitialPreloadManager(
        activity,
        params,
        listener,
        fadsUserReportingCommon,
        featureFlagsProvider,
        fAdsBackgroundTimeTrackingUseCase,
        fAdsInterstitialReportingThresholdUseCase
    ).apply {
        setCancelTrigger(onCancel)
    }

    override fun isLoaded(): Boolean {
        return interstitialAd.isAdLoadedAndAvailable
    }

    override fun resume() {
        // Resuming asks the manager to protect if needed; the manager decides whether protection
        // actually starts.
        interstitialAd.protectIfNeeded()
    }

    override fun show() {
        // Same precedence as InterstitialAd2. Fail-to-play first tracks a fail-to-show, then
        // reports a synthetic AD_FAIL_TO_PLAY_INTER failure using the manager's ad unit id and
        // response id. Fail-to-show only logs and returns without showing.
        if (featureFlagsProvider.isEnabled(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY)) {
            FAdsUtils.logIfDebug("!!!_ATTENTION_!!! [Interstitial AdMobPreloading] option fail to play is enabled.")
            cancelProtection()
            interstitialAd.onShowFailed(
                interstitialAd.adUnitId,
                "TestFailToPlay",
                interstitialAd.responseId,
                AdsErrorEvent(AdsErrorEvent.AdsEventType.AD_FAIL_TO_PLAY_INTER).toLoadAdError()
            )
        } else if (featureFlagsProvider.isEnabled(AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW)) {
            FAdsUtils.logIfDebug("!!!_ATTENTION_!!! [Interstitial AdMobPreloading] option fail to show is enabled.")
        } else {
            interstitialAd.showAd()
        }
    }

    override fun getLastShowTime(): Long {
        return interstitialAd.lastShownTime
    }

    override fun getAdUnit(): String {
        return interstitialAd.adUnitId
    }

    override fun setPlacement(placement: String?) {
        interstitialAd.placement = placement
    }

    override fun resetShowState() {
        // Resetting show state goes through the manager's failToShowForTest.
        interstitialAd.failToShowForTest()
    }

    override fun isShowing(): Boolean {
        return interstitialAd.isShowCalled()
    }

    override fun getPlacement(): String? {
        return interstitialAd.placement
    }

    override fun cancelProtection() {
        // Uses the same type string as InterstitialAd2, so both controllers report fail-to-show
        // under "interstitial".
        failToShowTracker.trackFailToShow("interstitial")
    }

    override fun getActivity(): Activity? {
        return interstitialAd.activity
    }

    override fun setShowCalled(isShown: Boolean) {
        // Maps onto setShowInProgress, whereas isShowing reads through isShowCalled().
        interstitialAd.setShowInProgress(isShown)
    }

    override fun setActive(active: Boolean) {
        interstitialAd.setActive(active)
    }

    override fun updateParams(params: FAdsParams) {
    }

    override fun setListener(listener: FAdsAdmobMediationListener?) {
        interstitialAd.setListener(listener)
    }

    override fun setExtraData(tag: String?) {
        // The tag is written straight onto the manager's tag property.
        interstitialAd.tag = tag
    }

    override fun destroy() {
        interstitialAd.destroy()
    }

    override fun setOnClosedCallback(type: String, functionCallback: AdsFunctionCallback) {
        // Closed callbacks are kept by failToShowTracker per type and are not passed to the
        // preload manager.
        failToShowTracker.setFunctionCallback(type, functionCallback)
    }
}
