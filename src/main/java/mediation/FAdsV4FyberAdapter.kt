/*
 * Maps ConsentState onto Fyber's GDPR consent and US privacy string, and switches SDK logging
 * between two numeric levels. The object keeps no state: each call reads the ConsentState afresh
 * and writes straight to InneractiveAdManager.
 */
package mediation

import android.app.Activity

import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.ConsentState
import com.fyber.inneractive.sdk.external.InneractiveAdManager

/**
 * Fyber adapter for GDPR/CCPA consent sync and log level. Every SDK call is wrapped so that a
 * missing or failing Fyber SDK only gets logged.
 */
object FAdsV4FyberAdapter : FAdsV4ConsentUpdater {
    fun setLogEnabled(enabled: Boolean) {
        val level = if (enabled) 0 else 7
        try {
            InneractiveAdManager.setLogLevel(level)
        } catch (t: Throwable) {
            FAdsUtils.logIfDebug("Fyber logEnable error: ${t.localizedMessage}")
        }
    }

    override fun updateGDPR(activity: Activity, personalManager: ConsentState) {
        try {
            val gdprValue: Boolean? = personalManager.gdprConsent()
            // A null consent means none is stored, so earlier GDPR data in the SDK is cleared
            // rather than left in place.
            if (gdprValue != null) {
                InneractiveAdManager.setGdprConsent(gdprValue)
            } else {
                InneractiveAdManager.clearGdprConsentData()
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("Fyber updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            FAdsUtils.logIfDebug("Fyber updateGDPR [Throwable] error: ${throwable.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: ConsentState) {
        try {
            // The opt-out string is set first. When there is no CCPA signal it is then overwritten
            // with "1---", so that case ends with "1---" whatever isCcpaOptedOut returned.
            val value = if (personalManager.isCcpaOptedOut()) "1YY-" else "1YN-"
            InneractiveAdManager.setUSPrivacyString(value)
            if (!personalManager.hasCcpaSignal()) {
                InneractiveAdManager.setUSPrivacyString("1---")
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("Fyber updateCCPA [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            FAdsUtils.logIfDebug("Fyber updateCCPA [Throwable] error: ${throwable.localizedMessage}")
        }
    }
}
