/*
 * Declares the rewarded controller contract implemented by DefaultRewardedController and
 * PreloadingRewardedController. It covers loading state, params, activity, show state and delay
 * gating. It also covers the fail-to-show watchdog, which is armed before show, started on resume
 * and disarmed by cancelProtection.
 */
package com.lanbezo.admobmediation.rewarded

import android.app.Activity
import com.lanbezo.admobmediation.AdsFunctionCallback
import com.lanbezo.admobmediation.FAdsParams

/** What the manager drives on a rewarded controller, whatever its load mode. */
interface RewardedController {
    fun isLoading(): Boolean
    fun isLoaded(): Boolean
    fun load()
    fun updateParams(params: FAdsParams)
    fun setActive(active: Boolean)
    /** The watchdog saw no show: reports the fail-to-show and resets the show state. */
    fun resetShowState()
    fun destroy()
    fun isShowing(): Boolean
    fun getActivity(): Activity?
    fun setActivity(activity: Activity)
    /** Whether the rewarded delay has passed since the last show. */
    fun isDelayPassed(): Boolean
    fun getLastShowTime(): Long
    fun setShowCalled(showCalled: Boolean)
    /**
     * placement and tag may be null; both implementations pass them straight to the ad object.
     */
    fun show(placement: String?, tag: String?)
    /** Arms the fail-to-show watchdog for this show; callback runs if the ad never comes up. */
    fun setOnClosedCallback(type: String, functionCallback: AdsFunctionCallback)
    /** Back in the app: starts the show protection if the ad is still marked as showing. */
    fun resume()
    /** Disarms the fail-to-show watchdog. */
    fun cancelProtection()
}
