/*
 * Separates whether consent was recorded at all from whether it was granted.
 */
package consent

/** The consent the app passed through FAdsAdmob.grantConsent. */
interface FAdsV4ConsentProvider {
    fun isConsentAvailable(): Boolean
    fun isConsentGranted(): Boolean
}
