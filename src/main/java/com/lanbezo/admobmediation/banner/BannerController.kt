/*
 * Declares what the manager drives on any banner controller: loading and teardown, the current
 * Activity, pause state and lifecycle hooks, the listener and blocked-network callback, event
 * reporting, placement tags and two independent visibility settings. Each implementation has its
 * own refresh behaviour, and callers see only this contract.
 */
package com.lanbezo.admobmediation.banner

import android.app.Activity
import com.lanbezo.admobmediation.AdCallback
import com.lanbezo.admobmediation.FAdsAdmobMediationListener

/** What the manager drives on a banner controller, whatever its refresh mode. */
interface BannerController {
    /** Whether the banner was built adaptive. */
    fun isBannerAdaptive(): Boolean
    fun setListener(listener: FAdsAdmobMediationListener?)
    fun setEnabled(enabled: Boolean)
    fun getManualDelays(): FAdsBannerConfig?
    fun setOnBlockedNetworkListener(callback: AdCallback<String>?): String
    fun reportEvent(eventName: String, key: String, value: String)
    fun load()
    fun destroy()
    fun getActivity(): Activity?
    fun setActivity(activity: Activity)
    fun setPauseMode(paused: Boolean)
    /** A temporary visibility, e.g. hidden while a full-screen ad shows. */
    fun setBannerVisibility(visibility: Int)
    fun isAdUnitChanged(adUnit: String?): Boolean
    fun isPaused(): Boolean
    fun isNeedOnScreen(): Boolean
    /** The visibility the app asked for (show/hide). */
    fun setContainerVisibility(visibility: Int)
    fun onResume()
    fun onPause()
    fun setPlacement(placement: String?)
    fun setExtraData(extra: String?)
}
