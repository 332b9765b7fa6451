/*
 * Maps event names to tokens stored in CustomTargeting and forwards impressions to the listener's
 * immediate event method.
 */
package usecase

import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider

/** Events for Adjust: the app's token for an event name, and impressions sent on at once. */
object AdjustEvents {
    /** The token set through setAdjustEventToken, or the event name itself. */
    @JvmStatic
    fun adjustEventName(eventName: String): String = CustomTargeting.get(eventName) ?: eventName

    @JvmStatic
    fun sendImpression(
        listener: FAdsAdmobMediationListener?,
        featureProvider: FeatureFlagProvider,
        eventName: String,
        params: HashMap<String, String>,
        priority: Int,
        adParams: FAdsParams,
    ) {
        // Nothing is sent without a listener or while IS_IMMEDIATELY_ADJUST_EVENTS is off.
        if (listener == null || !featureProvider.isEnabled(AdsFeature.IS_IMMEDIATELY_ADJUST_EVENTS)) return
        // The params map is copied so the caller's later changes do not reach the listener; e.g.
        // with "abc" put under "ad_impression", the event goes out as "abc".
        listener.FAdsEventImmediatelyAdjust(adjustEventName(eventName), HashMap(params), priority)
    }
}
