/*
 * Contract for locally held consent state: payload, HTML content, base URL and an integer status,
 * plus clear; the extended status has a getter but no setter here.
 */
package unnamed

interface ConsentLocalRepository {
    fun clear()
    fun setHtmlContent(htmlContent: String?)
    fun getConsentData(): ConsentPayload?
    fun consentStatus(): Int
    fun extendedConsentStatus(): Int
    fun setConsentStatus(status: Int)
    fun getBaseUrl(): String?
    fun getHtmlContent(): String?
    fun setBaseUrl(baseUrl: String?)
    fun setConsentData(consentData: ConsentPayload?)
}
