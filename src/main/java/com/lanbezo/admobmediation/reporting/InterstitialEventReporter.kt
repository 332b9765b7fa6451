/*
 * Keeps a running sum of interstitial and rewarded impression revenue, readable through
 * getReportedValue; it sends no events.
 */
package com.lanbezo.admobmediation.reporting

import com.lanbezo.admobmediation.ActivityTimer
import com.lanbezo.admobmediation.AdFormat
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.LoadListener

/** Adds up full-screen (interstitial and rewarded) revenue: the LTV the app reads. */
class InterstitialEventReporter(
    private val timer: ActivityTimer,
    private val loadListener: LoadListener,
    private val params: FAdsParams,
) : EventReporter {
    private var listener: FAdsAdmobMediationListener? = null
    @Volatile
    private var total = 0.0

    override fun setListener(listener: FAdsAdmobMediationListener?) {
        this.listener = listener
    }

    override fun report(value: String, params: HashMap<String, String>) {
        val format = params["ad_format"]
        if (format == AdFormat.INTER.formatName() || format == AdFormat.REWARDED.formatName()) {
            // Unparsable revenue adds 0, so reports of "0.5", "abc" and "0.25" leave a total of
            // 0.75.
            total += value.toDoubleOrNull() ?: 0.0
        }
    }

    /**
     * The total starts at 0.0 and nothing in this class resets it.
     */
    fun getReportedValue(): Double = total
}
