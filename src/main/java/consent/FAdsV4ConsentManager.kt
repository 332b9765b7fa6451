/*
 * Answers both consent questions from one stored flag read through FAdsUtils with the given
 * activity: whether the flag exists, and its boolean value.
 */
package consent

import android.app.Activity
import com.lanbezo.admobmediation.FAdsUtils

/** Reads the stored "fads_grant_consent" flag. */
class FAdsV4ConsentManager(private val activity: Activity) : FAdsV4ConsentProvider {
    override fun isConsentAvailable(): Boolean = FAdsUtils.checkFlagExists(activity, KEY)
    override fun isConsentGranted(): Boolean = FAdsUtils.readBool(activity, KEY)

    private companion object {
        const val KEY = "fads_grant_consent"
    }
}
