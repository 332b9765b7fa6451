/*
 * Initializes BidMachine before AdMob, using the key and logging flag from params. The request
 * loader is configured inside the init callback, and then runs after that callback or after a
 * thrown error.
 */
package com.lanbezo.admobmediation.networks.bidmachine

import android.app.Activity
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider
import io.bidmachine.BidMachine

/** Starts the BidMachine SDK with the config's key, then runs the next step (AdMob init) either way. */
object BidMachineInitializer {
    fun initialize(activity: Activity, params: FAdsParams, featureProvider: FeatureFlagProvider, then: () -> Unit) {
        try {
            BidMachine.setLoggingEnabled(params.isEventAssert)
            BidMachine.initialize(activity, params.primaryParams.bidMachineKey ?: "") {
                // Configuring here sets the per-format flags before the next step starts
                // requesting bids.
                BidMachineRequestLoader.configure(params)
                then()
            }
        } catch (t: Throwable) {
            // An error is only logged, and startup still continues with the next step.
            FAdsUtils.logIfDebug("BidMachine init error: ${t.localizedMessage}")
            then()
        }
    }
}
