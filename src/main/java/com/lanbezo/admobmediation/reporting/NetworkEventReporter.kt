/*
 * Forwards every impression, of any format, to the listener as an important ad_impression event.
 * The event carries the impression params; the revenue value is not added to it.
 */
package com.lanbezo.admobmediation.reporting

import com.lanbezo.admobmediation.ActivityTimer
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.LoadListener

/** Sends every paid impression to the app as "ad_impression" with its impression params. */
class NetworkEventReporter(
    private val timer: ActivityTimer,
    private val loadListener: LoadListener,
    private val params: FAdsParams,
) : EventReporter {
    private var listener: FAdsAdmobMediationListener? = null

    override fun setListener(listener: FAdsAdmobMediationListener?) {
        this.listener = listener
    }

    override fun report(value: String, params: HashMap<String, String>) {
        // The map is copied before posting, so later changes to the caller's map don't reach the
        // deferred event.
        val event = HashMap(params)
        timer.runOnMainThread { listener?.FAdsEvent("ad_impression", event, EventPriority.IMPORTANT.value) }
    }
}
