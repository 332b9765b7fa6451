/*
 * Adapts FAdsRewarded to RewardedController. Most calls pass straight through to the ad object.
 * The fail-to-show watchdog lives in the shared FAdsFailToShowUseCase: setOnClosedCallback gives
 * it a type and a callback. cancelProtection calls trackFailToShow with "rewarded". The ad's
 * cancel callback calls cancelProtection when the ad is shown or fails to play. params is also
 * held here because isDelayPassed reads it.
 */
package com.lanbezo.admobmediation.rewarded

import android.app.Activity
import android.os.SystemClock
import com.lanbezo.admobmediation.AdsFunctionCallback
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsFailToShowUseCase
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider
import com.lanbezo.admobmediation.reporting.ReportingSink
import usecase.BackgroundTimeTrackingUseCase

/** RewardedController over FAdsRewarded (RewardedAd.load) plus the fail-to-show watchdog. */
class DefaultRewardedController(
    activity: Activity,
    private var params: FAdsParams,
    listener: FAdsAdmobMediationListener?,
    reporter: ReportingSink?,
    featureFlags: FeatureFlagProvider,
    backgroundTracker: BackgroundTimeTrackingUseCase,
    private val failToShowTracker: FAdsFailToShowUseCase,
) : RewardedController {
    /**
     * Built once with the constructor's activity; setActivity later replaces the activity on this
     * same instance.
     */
    private val rewarded = FAdsRewarded(activity, params, listener, reporter, featureFlags, backgroundTracker).apply {
        // Shown or failed to play: the watchdog is no longer needed.
        setCancelCallback { cancelProtection() }
    }

    override fun isLoading(): Boolean = rewarded.isLoadInProgress()
    override fun isLoaded(): Boolean = rewarded.isRewardedLoaded()
    override fun load() = rewarded.retryLoadIfNeeded()
    override fun updateParams(params: FAdsParams) {
        // The field is updated as well as the ad object, because isDelayPassed reads this field
        // and not the ad's params.
        this.params = params
        rewarded.updateParams(params)
    }
    override fun setActive(active: Boolean) = rewarded.setActive(active)
    override fun resetShowState() = rewarded.simulateFailToShow()
    override fun destroy() = rewarded.destroy()
    override fun isShowing(): Boolean = rewarded.isShowCalled()
    override fun getActivity(): Activity? = rewarded.getActivity()
    override fun setActivity(activity: Activity) = rewarded.setActivity(activity)
    /**
     * Uses elapsedRealtime, which wall-clock changes don't affect. Example: last show at 10000,
     * now 40000, delay 30000; 30000 >= 30000 is true, so a gap exactly equal to the delay counts
     * as passed.
     */
    override fun isDelayPassed(): Boolean = SystemClock.elapsedRealtime() - getLastShowTime() >= params.delayRewarded
    override fun getLastShowTime(): Long = rewarded.getLastRewardTime()
    override fun setShowCalled(showCalled: Boolean) = rewarded.setAdShowing(showCalled)
    override fun show(placement: String?, tag: String?) = rewarded.showRewarded(placement, tag)
    override fun setOnClosedCallback(type: String, functionCallback: AdsFunctionCallback) =
        failToShowTracker.setFunctionCallback(type, functionCallback)
    override fun resume() = rewarded.checkRewardProtection()
    override fun cancelProtection() = failToShowTracker.trackFailToShow("rewarded")
}
