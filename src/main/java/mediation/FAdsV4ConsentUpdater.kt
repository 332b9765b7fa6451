/*
 * Contract for a network adapter that receives the shared consent state, once for GDPR and once
 * for CCPA.
 */
package mediation

import android.app.Activity
import com.lanbezo.admobmediation.ConsentState

/** A network SDK that takes the GDPR consent and the CCPA opt-out. */
interface FAdsV4ConsentUpdater {
    fun updateGDPR(activity: Activity, personalManager: ConsentState)
    fun updateCCPA(activity: Activity, personalManager: ConsentState)
}
