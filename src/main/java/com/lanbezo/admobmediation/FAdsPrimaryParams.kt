/*
 * Plain mutable holder: every format starts disabled and the key starts null until something sets
 * them.
 */
package com.lanbezo.admobmediation

/** BidMachine settings from the config: the formats it bids on and its source key. */
class FAdsPrimaryParams {
    var isBannerEnabled = false
    var isInterstitialEnabled = false
    var isRewardedEnabled = false
    var bidMachineKey: String? = null
}
