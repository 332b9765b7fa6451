/*
 * Consent has three states: null for unknown, true for granted, false for refused. CCPA is two
 * separate flags. The fields are volatile, so a write is seen by other threads at once.
 */
package com.lanbezo.admobmediation

/** GDPR consent and CCPA state, handed to the network SDKs. gdprConsent is null until set. */
class ConsentState {
    @Volatile private var consent: Boolean? = null
    @Volatile private var ccpaApply = false
    @Volatile private var ccpaOptOut = false

    fun grant() { consent = true }
    fun revoke() { consent = false }
    fun gdprConsent(): Boolean? = consent
    fun isConsentAgree(): Boolean = consent == true
    fun setCcpaApply(apply: Boolean) { ccpaApply = apply }
    fun hasCcpaSignal(): Boolean = ccpaApply
    fun setCcpaOptOut(optOut: Boolean) { ccpaOptOut = optOut }
    fun isCcpaOptOut(): Boolean = ccpaOptOut
    fun isCcpaOptedOut(): Boolean = ccpaOptOut

    /** Personal data may be used unless consent was refused or a CCPA opt-out applies. */
    fun canCollectPersonalInformation(): Boolean = consent != false && !(ccpaApply && ccpaOptOut)
}
