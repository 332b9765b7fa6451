/*
 * Forwards ConsentState to InMobi: GDPR goes as a JSON object through InMobiConsent and CCPA as a
 * do-not-sell flag. It also sets a debug-or-none log level. The object holds no state, and the
 * GDPR and logging calls log any Throwable instead of throwing.
 */
package mediation

import android.app.Activity

import com.lanbezo.admobmediation.FAdsUtils
import com.lanbezo.admobmediation.ConsentState
import com.google.ads.mediation.inmobi.InMobiConsent
import com.inmobi.compliance.InMobiPrivacyCompliance
import com.inmobi.sdk.InMobiSdk

import org.json.JSONObject

/**
 * InMobi consent + log-level mapping.
 */
object FAdsV4InMobiAdapter : FAdsV4ConsentUpdater {
    override fun updateGDPR(activity: Activity, personalManager: ConsentState) {
        try {
            // With no stored consent nothing is sent, so the SDK keeps whatever value it last
            // received.
            personalManager.gdprConsent()?.let { value ->
                val consentObject = JSONObject()
                consentObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, value)
                // A stored consent, given or refused, means GDPR applies: "gdpr" is "1" either way.
                consentObject.put("gdpr", "1")
                InMobiConsent.updateGDPRConsent(consentObject)
            }
        } catch (e: NoClassDefFoundError) {
            FAdsUtils.logIfDebug("InMobi updateGDPR [NoClassDefFoundError] error: ${e.localizedMessage}")
        } catch (throwable: Throwable) {
            FAdsUtils.logIfDebug("InMobi updateGDPR [Throwable] error: ${throwable.localizedMessage}")
        }
    }

    override fun updateCCPA(activity: Activity, personalManager: ConsentState) {
        // Unlike the other methods here, this call has no try/catch, so an error from
        // InMobiPrivacyCompliance reaches the caller.
        InMobiPrivacyCompliance.setDoNotSell(personalManager.isCcpaOptedOut())
    }

    fun setLogEnabled(enabled: Boolean) {
        try {
            val level = if (enabled) {
                InMobiSdk.LogLevel.DEBUG
            } else {
                InMobiSdk.LogLevel.NONE
            }
            InMobiSdk.setLogLevel(level)
        } catch (t: Throwable) {
            FAdsUtils.logIfDebug("InMobi logEnable error: ${t.localizedMessage}")
        }
    }
}
