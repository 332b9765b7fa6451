/*
 * Reads and writes integer consent statuses in a private preferences file; both reads return 0
 * when nothing is stored.
 */
package unnamed

import android.content.Context

/**
 * Keeps the consent status in the app's shared preferences, so it outlives the process.
 */
class InternalKeyStorageRepository(context: Context) {
    private val preferences = context.getSharedPreferences("consent_storage", Context.MODE_PRIVATE)

    fun consentStatus(): Int = preferences.getInt("consent_status", 0)

    fun extendedConsentStatus(): Int = preferences.getInt("extended_consent_status", 0)

    fun setConsentStatus(status: Int) {
        // apply() commits to memory at once and writes to disk asynchronously.
        preferences.edit().putInt("consent_status", status).apply()
    }
}
