/*
 * Passes only banner impressions, and only when params have LTV reporting on. The revenue value is
 * then posted to the listener on the main thread.
 */
package com.lanbezo.admobmediation.reporting

import com.lanbezo.admobmediation.ActivityTimer
import com.lanbezo.admobmediation.AdFormat
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.LoadListener

/** With LTV reporting on, sends banner revenue as "ad_banner_revenue". */
class BannerEventReporter(
    private val timer: ActivityTimer,
    private val loadListener: LoadListener,
    private val params: FAdsParams,
) : EventReporter {
    private var listener: FAdsAdmobMediationListener? = null

    override fun setListener(listener: FAdsAdmobMediationListener?) {
        this.listener = listener
    }

    override fun report(value: String, params: HashMap<String, String>) {
        // A missing ad_format or LTV reporting off drops the report. The params argument shadows
        // the field, hence this.params.
        if (params["ad_format"] != AdFormat.BANNER.formatName() || !this.params.isLtvReportingEnabled) return
        val event = hashMapOf("value" to value)
        // The listener is read when the posted block runs, not when report is called.
        timer.runOnMainThread { listener?.FAdsEvent("ad_banner_revenue", event, EventPriority.DEFAULT.value) }
    }
}
