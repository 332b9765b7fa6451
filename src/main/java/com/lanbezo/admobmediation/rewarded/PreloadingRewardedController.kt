/*
 * Adapts RewardedAdController, the AdMob preloading path, to RewardedController. Calls pass
 * through to it, and the fail-to-show watchdog is held in the shared FAdsFailToShowUseCase. The
 * reset trigger calls cancelProtection, which calls trackFailToShow with "rewarded". Unlike the
 * other controller, new params stay in this class and are not passed to the ad object.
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

/** RewardedController over RewardedAdController (AdMob preloading) plus the fail-to-show watchdog. */
class PreloadingRewardedController(
    activity: Activity,
    private var params: FAdsParams,
    listener: FAdsAdmobMediationListener?,
    reporter: ReportingSink?,
    featureFlags: FeatureFlagProvider,
    backgroundTracker: BackgroundTimeTrackingUseCase,
    private val failToShowTracker: FAdsFailToShowUseCase,
) : RewardedController {
    private val rewarded = RewardedAdController(activity, params, listener, reporter, featureFlags, backgroundTracker).apply {
        // Shown or failed to play: the watchdog is no longer needed.
        setResetTrigger { cancelProtection() }
    }

    override fun isLoading(): Boolean = rewarded.isLoadStarted()
    override fun isLoaded(): Boolean = rewarded.isAdAvailable()
    override fun load() = rewarded.loadAd()
    /** The preloader keeps the params it was built with. */
    override fun updateParams(params: FAdsParams) {
        // Only isDelayPassed sees the new params. Loading and showing keep using the params given
        // at construction.
        this.params = params
    }
    override fun setActive(active: Boolean) = rewarded.setActive(active)
    override fun resetShowState() = rewarded.simulateFailToShow()
    override fun destroy() = rewarded.destroy()
    override fun isShowing(): Boolean = rewarded.isShowCalled()
    override fun getActivity(): Activity? = rewarded.activity
    override fun setActivity(activity: Activity) = rewarded.setActivity(activity)
    /**
     * Example: last show at 5000, now 20000, delay 30000; 15000 < 30000, so the delay has not
     * passed.
     */
    override fun isDelayPassed(): Boolean = SystemClock.elapsedRealtime() - getLastShowTime() >= params.delayRewarded
    override fun getLastShowTime(): Long = rewarded.lastRewardTime
    override fun setShowCalled(showCalled: Boolean) = rewarded.setShowCalled(showCalled)
    override fun show(placement: String?, tag: String?) = rewarded.showAd(placement, tag)
    override fun setOnClosedCallback(type: String, functionCallback: AdsFunctionCallback) =
        failToShowTracker.setFunctionCallback(type, functionCallback)
    /**
     * Here resume schedules protection, whereas DefaultRewardedController calls
     * checkRewardProtection.
     */
    override fun resume() = rewarded.scheduleProtection()
    override fun cancelProtection() = failToShowTracker.trackFailToShow("rewarded")
}
