/*
 * Passes one impression to an ordered array of EventReporters. withListener sets the same listener
 * on all of them and returns this object for chaining.
 */
package com.lanbezo.admobmediation.reporting

import com.lanbezo.admobmediation.FAdsAdmobMediationListener

/** Hands every impression to all its reporters, in order. */
class CompositeEventReporter(private val reporters: Array<EventReporter>) : ReportingSink {
    fun withListener(listener: FAdsAdmobMediationListener?): ReportingSink {
        reporters.forEach { it.setListener(listener) }
        return this
    }

    override fun report(value: String, params: HashMap<String, String>) {
        reporters.forEach { it.report(value, params) }
    }
}
