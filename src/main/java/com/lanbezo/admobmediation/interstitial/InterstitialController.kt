/*
 * Declares the contract the manager uses on an interstitial controller in any load mode: ad unit
 * and params, activity and listener, show state and last show time, placement tags, and the
 * fail-to-show watchdog around show, resume and cancelProtection.
 */
package com.lanbezo.admobmediation.interstitial

import android.app.Activity
import com.lanbezo.admobmediation.AdsFunctionCallback
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams

/** What the manager drives on an interstitial controller, whatever its load mode. */
interface InterstitialController {
    fun getAdUnit(): String
    fun setActive(active: Boolean)
    fun updateParams(params: FAdsParams)
    /** The watchdog saw no show: reports the fail-to-show and resets the show state. */
    fun resetShowState()
    fun destroy()
    fun getActivity(): Activity?
    fun isShowing(): Boolean
    fun setListener(listener: FAdsAdmobMediationListener?)
    fun getLastShowTime(): Long
    fun isLoaded(): Boolean
    fun setShowCalled(isShown: Boolean)
    fun setPlacement(placement: String?)
    fun setExtraData(tag: String?)
    fun getPlacement(): String?
    /** Arms the fail-to-show watchdog for this show; callback runs if the ad never comes up. */
    fun setOnClosedCallback(type: String, functionCallback: AdsFunctionCallback)
    /**
     * Arm the watchdog with setOnClosedCallback before calling show, so that this show is covered.
     */
    fun show()
    /** Back in the app: starts the show protection if the ad is still marked as showing. */
    fun resume()
    /** Disarms the fail-to-show watchdog. */
    fun cancelProtection()
}
