/*
 * The one entry point that every reporter implements for paid-impression revenue.
 */
package com.lanbezo.admobmediation.reporting

/** Takes the revenue of one paid impression and its impression params. */
interface ReportingSink {
    fun report(value: String, params: HashMap<String, String>)
}
