/*
 * Keeps the dialog's base URL, HTML and payload in memory for the life of this instance. The
 * consent status integers are read and written through the internal key storage repository, so
 * they outlive this object.
 */
package unnamed

class ConsentLocalRepositoryImpl(
    private val internalKeyStorageRepository: InternalKeyStorageRepository
) : ConsentLocalRepository {

    private var baseUrl: String? = null
    private var htmlContent: String? = null
    private var consentData: ConsentPayload? = null

    /**
     * Resets only the in-memory fields and leaves the stored consent status untouched.
     */
    override fun clear() {
        consentData = null
        baseUrl = null
        htmlContent = null
    }

    override fun setHtmlContent(htmlContent: String?) {
        this.htmlContent = htmlContent
    }

    override fun getConsentData(): ConsentPayload? {
        return consentData
    }

    override fun consentStatus(): Int {
        return internalKeyStorageRepository.consentStatus()
    }

    override fun extendedConsentStatus(): Int {
        return internalKeyStorageRepository.extendedConsentStatus()
    }

    override fun setConsentStatus(status: Int) {
        internalKeyStorageRepository.setConsentStatus(status)
    }

    override fun getBaseUrl(): String? {
        return baseUrl
    }

    override fun getHtmlContent(): String? {
        return htmlContent
    }

    override fun setBaseUrl(baseUrl: String?) {
        this.baseUrl = baseUrl
    }

    override fun setConsentData(consentData: ConsentPayload?) {
        this.consentData = consentData
    }

}
