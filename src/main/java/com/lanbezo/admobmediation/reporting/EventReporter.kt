/*
 * Adds a listener setter to ReportingSink, so a composite can set up every reporter.
 */
package com.lanbezo.admobmediation.reporting

import com.lanbezo.admobmediation.FAdsAdmobMediationListener

/** One reporter behind the module's ReportingSink. */
interface EventReporter : ReportingSink {
    fun setListener(listener: FAdsAdmobMediationListener?)
}
