/*
 * Sends the shared consent state to a fixed list of network adapters.
 */
package sdkbridge

import android.app.Activity
import com.lanbezo.admobmediation.ConsentState
import mediation.FAdsV4ConsentUpdater
import mediation.FAdsV4FyberAdapter
import mediation.FAdsV4InMobiAdapter
import mediation.FAdsV4PangleAdapter

/** Hands the consent state (GDPR and CCPA) to every network consent updater. */
object ConsentBridge {
    private val updaters: List<FAdsV4ConsentUpdater> = listOf(FAdsV4FyberAdapter, FAdsV4InMobiAdapter, FAdsV4PangleAdapter)

    fun passConsent(activity: Activity, state: ConsentState) {
        updaters.forEach { it.updateGDPR(activity, state) }
        // GDPR goes to every updater first, then CCPA goes through passCcpa.
        passCcpa(activity, state)
    }

    fun passCcpa(activity: Activity, state: ConsentState) {
        for (updater in updaters) {
            // Each CCPA update is guarded separately, so a failing adapter is logged in debug and
            // the remaining adapters still receive the state.
            try {
                updater.updateCCPA(activity, state)
            } catch (t: Throwable) {
                com.lanbezo.admobmediation.FAdsUtils.logIfDebug("updateCCPA error: ${t.localizedMessage}")
            }
        }
    }
}
