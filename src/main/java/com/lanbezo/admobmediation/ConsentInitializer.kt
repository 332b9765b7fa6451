/*
 * A done flag makes setUp seed the CCPA values only once. Later calls return early until reset
 * clears the flag, so changed params take effect only after a reset.
 */
package com.lanbezo.admobmediation

/**
 * Seeds the shared consent store from the config's CCPA values at initialization; reset lets the
 * next initialization seed it again.
 */
object ConsentInitializer {
    private var done = false

    @JvmStatic
    fun setUp(listener: FAdsAdmobMediationListener?, params: FAdsParams) {
        if (done) return
        done = true
        ConsentDefaults.consentState.setCcpaApply(params.isCcpaApply)
        ConsentDefaults.consentState.setCcpaOptOut(params.isCcpaOptOut)
    }

    @JvmStatic
    fun reset() {
        done = false
    }
}
