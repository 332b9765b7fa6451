/*
 * Turns on Fyber and InMobi adapter logging through a replaceable interface; enable only switches
 * logging on.
 */
package com.lanbezo.admobmediation.networks.utils

import mediation.FAdsV4FyberAdapter
import mediation.FAdsV4InMobiAdapter

/** Turns the network SDKs' own logging on when the module logs. */
interface NetworkLogger {
    fun enable()
}

class DefaultNetworkLogger : NetworkLogger {
    override fun enable() {
        FAdsV4FyberAdapter.setLogEnabled(true)
        FAdsV4InMobiAdapter.setLogEnabled(true)
    }
}
