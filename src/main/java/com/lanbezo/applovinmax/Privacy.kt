/*
 * An in-memory privacy state that the rest of the module reads when it needs to decide on data
 * collection. FAdsPrivacyStore is the process-wide instance. Its three flags start false and
 * change only through the setters, so consent is off until granted.
 */
package com.lanbezo.applovinmax

/** The user's privacy choices as the module holds them in memory. */
interface FAdsPrivacy {
    fun canCollectPersonalInformation(): Boolean
    fun isCcpaOptOut(): Boolean
    fun isConsentAgree(): Boolean
    fun grantConsent()
    fun revokeConsent()
    fun setCcpaApplied(applied: Boolean)
    fun setCcpaOptOut(optOut: Boolean)
}

/** Personal data may be collected with consent, unless CCPA applies and the user opted out. */
object FAdsPrivacyStore : FAdsPrivacy {
    /**
     * Each flag is volatile so it is visible across threads. The flags are read separately,
     * without a lock.
     */
    @Volatile private var consent = false
    @Volatile private var ccpaApplied = false
    @Volatile private var ccpaOptOut = false

    /**
     * For example, consent with CCPA applied and no opt-out gives true, while opting out makes it
     * false.
     */
    override fun canCollectPersonalInformation(): Boolean = consent && !(ccpaApplied && ccpaOptOut)
    override fun isCcpaOptOut(): Boolean = ccpaOptOut
    override fun isConsentAgree(): Boolean = consent
    override fun grantConsent() { consent = true }
    override fun revokeConsent() { consent = false }
    override fun setCcpaApplied(applied: Boolean) { ccpaApplied = applied }
    override fun setCcpaOptOut(optOut: Boolean) { ccpaOptOut = optOut }
}
