/*
 * Both priorities share one rule: cached pairs BANNER_CACHED_EVENT_SEND with interstitialDelayLong
 * as its window, and request pairs BANNER_REQUEST_EVENT_SEND with rewardedDelayLong.
 */
package usecase

import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.FeatureFlagProvider

/**
 * Banner cached/request events go out with DEFAULT priority while their feature is on and the
 * install is younger than the configured day window ("cachedEventDays"/"requestEventDays");
 * otherwise they are DEBUG.
 */
class DefaultPrepareParamsForEventUseCase(
    private val featureProvider: FeatureFlagProvider,
    private val params: FAdsParams,
    private val daysHolder: RefreshIntervalHolder,
) : PrepareParamsForEventUseCase {
    override fun getCachedPriority(): Int =
        priority(featureProvider.isEnabled(AdsFeature.BANNER_CACHED_EVENT_SEND), params.interstitialDelayLong)

    override fun getRequestPriority(): Int =
        priority(featureProvider.isEnabled(AdsFeature.BANNER_REQUEST_EVENT_SEND), params.rewardedDelayLong)

    private fun priority(enabled: Boolean, windowDays: Long?): Int {
        // A null window means no day limit; e.g. window 7 with 3 days since install is inside,
        // while 7 days is outside because the comparison is strict.
        val inWindow = windowDays == null || daysHolder.getRefreshInterval() < windowDays
        return if (enabled && inWindow) EventPriority.DEFAULT.value else EventPriority.DEBUG.value
    }
}
