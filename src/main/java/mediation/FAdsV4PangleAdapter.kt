/*
 * Translates ConsentState into Pangle's integer consent flags: GDPR consent true or false becomes
 * 1 or 0, and a CCPA opt-out gives PA consent 0, otherwise 1. Both methods log and swallow any
 * Throwable, and the object keeps no state.
 */
package mediation

import android.app.Activity

import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.ConsentState
import com.google.ads.mediation.pangle.PangleMediationAdapter

/**
 * Pangle mapping of consent status onto SDK 1/0 flags.
 */
object FAdsV4PangleAdapter : FAdsV4ConsentUpdater {
    override fun updateGDPR(activity: Activity, personalManager: ConsentState) {
        try {
            // A null consent sends nothing, leaving Pangle's previous GDPR value in place.
            personalManager.gdprConsent()?.let { value ->
                PangleMediationAdapter.setGDPRConsent(if (value) 1 else 0)
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("Pangle updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            FAdsUtils.logIfDebug("Pangle updateGDPR [Throwable] error: ${throwable.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: ConsentState) {
        try {
            // Every call sets a value, since there is no cleared state: a false from
            // isCcpaOptedOut always sends 1.
            if (personalManager.isCcpaOptedOut()) {
                PangleMediationAdapter.setPAConsent(0)
            } else {
                PangleMediationAdapter.setPAConsent(1)
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("Pangle updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            FAdsUtils.logIfDebug("Pangle updateCCPA [Throwable] error: ${throwable.localizedMessage}")
        }
    }
}
