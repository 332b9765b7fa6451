/*
 * Re-applies the BidMachine format switches from newly parsed params, so later requests use the
 * updated flags.
 */
package com.lanbezo.admobmediation.networks.bidmachine

import com.lanbezo.admobmediation.FAdsParams

/** Applies a freshly parsed config to the BidMachine request loader. */
class FAdsV4BidMachineConfig {
    companion object {
        fun apply(params: FAdsParams) {
            BidMachineRequestLoader.configure(params)
        }
    }
}
