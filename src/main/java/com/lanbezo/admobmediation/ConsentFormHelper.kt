/*
 * Does nothing once the consent flag is stored. Otherwise it posts ad_consent_required through the
 * timer, with empty params and important priority. Nothing reaches the app when listener is null.
 */
package com.lanbezo.admobmediation

import android.app.Activity

/**
 * Asks for consent when the config enables the form and none is stored yet; the app gets the
 * "ad_consent_required" event and answers through FAdsAdmob.grantConsent.
 */
object ConsentFormHelper {
    @JvmStatic
    fun showIfRequired(activity: Activity, timer: ActivityTimer, listener: FAdsAdmobMediationListener?) {
        if (FAdsUtils.checkFlagExists(activity, FAdsUtils.consentGrantKey)) return
        timer.runOnMainThread {
            listener?.FAdsEvent("ad_consent_required", HashMap(), EventPriority.IMPORTANT.value)
        }
    }
}
