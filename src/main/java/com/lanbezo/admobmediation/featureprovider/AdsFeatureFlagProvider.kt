/*
 * Answers feature-flag queries by mapping each AdsFeature to a value read or derived from the
 * FAdsParams given at construction. Most entries return a single boolean field. Others test
 * whether a list is non-empty, combine BidMachine settings, read nullable banner or preload
 * configs, or check delay values. Lookups run under a lock on the provider, and isFeatureDisabled
 * ignores the params entirely.
 */
package com.lanbezo.admobmediation.featureprovider

import android.annotation.SuppressLint
import com.lanbezo.admobmediation.FAdsFeatureChecks
import com.lanbezo.admobmediation.FAdsKeyValidator
import com.lanbezo.admobmediation.FAdsParams

class AdsFeatureFlagProvider(
    private val adsParams: FAdsParams
) : FeatureFlagProvider {

    /**
     * Calls are serialized on the provider instance. Keys are compared with ===, so only
     * AdsFeature enum instances match; any other AdsFeatureKey falls to the else branch and yields
     * false, whatever its isDefaultEnabled says.
     */
    @SuppressLint("VisibleForTests")
    override fun isEnabled(key: AdsFeatureKey): Boolean = synchronized(this) {
        when {
            key === AdsFeature.SHOULD_INVOKE_REWARD_FALLBACK -> {
                adsParams.isShouldRewardFallback
            }

            key === AdsFeature.SHOULD_DISABLE_CONSENT_INIT_SDK -> {
                adsParams.isShouldDisableConsentInitSDK
            }

            key === AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG -> {
                adsParams.isEnableAdaptiveBanner
            }

            key === AdsFeature.MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER -> {
                adsParams.isAdaptiveBannerFromUser
            }

            key === AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY -> {
                adsParams.isInterstitialTestFailToPlay
            }

            key === AdsFeature.INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW -> {
                adsParams.isInterstitialTestFailToShow
            }

            key === AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_PLAY -> {
                adsParams.isRewardedTestFailToPlay
            }

            key === AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_SHOW -> {
                adsParams.isRewardedTestFailToShow
            }

            key === AdsFeature.IS_IMMEDIATELY_EVENTS -> {
                adsParams.isImmediatelyEventsEnabled
            }

            key === AdsFeature.MAPPING_NETWORKS -> {
                adsParams.isMappingNetworkNames
            }

            key === AdsFeature.BLOCK_BANNER_TOUCH_BY_ZONE -> {
                // A null or empty entry list means off; a single entry turns the feature on.
                !adsParams.entryList.isNullOrEmpty()
            }

            key === AdsFeature.IS_CLICK_RESUME_TIME_HANDLER -> {
                adsParams.isTrackingEnabled
            }

            key === AdsFeature.IS_INTERSTITIAL_REPORTING_THRESHOLD -> {
                FAdsFeatureChecks.isReportingEnabled(adsParams.interstitialValue)
            }

            key === AdsFeature.IS_CUSTOM_TIMEOUT_INIT -> {
                FAdsFeatureChecks.isCustomTimeoutEnabled(adsParams.eventAssertTimeout)
            }

            key === AdsFeature.IS_EVENT_TIMEOUT_INIT -> {
                adsParams.isAutoLoadEnabled
            }

            // Needs at least one format enabled and a key accepted by FAdsKeyValidator. The
            // per-format flags below check only their own switch. Example: banner on, others off,
            // invalid key gives false here but true for IS_BID_MACHINE_BANNER_ENABLE.
            key === AdsFeature.IS_BID_MACHINE_ENABLE -> {
                (adsParams.primaryParams.isBannerEnabled
                        || adsParams.primaryParams.isInterstitialEnabled
                        || adsParams.primaryParams.isRewardedEnabled)
                        && FAdsKeyValidator.isValidKey(adsParams.primaryParams.bidMachineKey)
            }

            key === AdsFeature.IS_BID_MACHINE_BANNER_ENABLE -> {
                adsParams.primaryParams.isBannerEnabled
            }

            key === AdsFeature.IS_BID_MACHINE_INTERSTITIAL_ENABLE -> {
                adsParams.primaryParams.isInterstitialEnabled
            }

            key === AdsFeature.IS_BID_MACHINE_REWARDED_ENABLE -> {
                adsParams.primaryParams.isRewardedEnabled
            }

            key === AdsFeature.IS_IMMEDIATELY_ADJUST_EVENTS -> {
                adsParams.isPreloadEnabled
            }

            key === AdsFeature.IS_AD_INSPECTOR_ENABLED -> {
                !adsParams.customList.isNullOrEmpty()
            }

            key === AdsFeature.BANNER_SINGLE_VIEW_AUTO_REFRESH -> {
                // A missing bannerConfig yields null, and null == false is false. So the flag is
                // on only when a config exists with timer refresh off.
                adsParams.bannerConfig?.isTimerRefresh == false
            }

            key === AdsFeature.BANNER_SINGLE_VIEW_TIMER_REFRESH -> {
                // run yields null for a missing config, and the elvis turns that into false; the
                // two-view variant below differs only in requiring isTwoViews.
                adsParams.bannerConfig?.run {
                    !this.isTwoViews && this.isTimerRefresh
                } ?: false
            }

            key === AdsFeature.BANNER_TWO_VIEWS_TIMER_REFRESH -> {
                adsParams.bannerConfig?.run {
                    this.isTwoViews && this.isTimerRefresh
                } ?: false
            }

            key === AdsFeature.INTERSTITIAL_ADMOB_PRELOADING -> {
                // A missing primaryInterstitial reads as false; REWARDED_ADMOB_PRELOADING below
                // reads secondaryInterstitial the same way.
                adsParams.primaryInterstitial?.isPreloadReady ?: false
            }

            key === AdsFeature.REWARDED_ADMOB_PRELOADING -> {
                adsParams.secondaryInterstitial?.isPreloadReady ?: false
            }

            key === AdsFeature.ADS_EDGE_TO_EDGE_SUPPORT -> {
                !adsParams.rewardFallbackList.isNullOrEmpty()
            }

            key === AdsFeature.IS_BANNER_DYN_SHOW_TIME -> {
                adsParams.adsConfig?.run {
                    this.isDynamicShowTime()
                } ?: false
            }

            key === AdsFeature.BANNER_CACHED_EVENT_SEND -> {
                // The let block returns Unit, which is non-null, so the elvis branch runs only
                // when the delay is null. Traced: null gives true, 0 or negative gives false, 5000
                // gives true.
                var eventSend = false
                adsParams.interstitialDelayLong?.let {
                    if (it > 0) {
                        eventSend = true
                    }
                } ?: let {
                    eventSend = true
                }
                eventSend
            }

            key === AdsFeature.BANNER_REQUEST_EVENT_SEND -> {
                // Same rule applied to rewardedDelayLong: absent or positive sends, zero or
                // negative does not.
                var eventSend = false
                adsParams.rewardedDelayLong?.let {
                    if (it > 0) {
                        eventSend = true
                    }
                } ?: let {
                    eventSend = true
                }
                eventSend
            }

            key === AdsFeature.AD_CONTENT_TARGET_URL -> {
                adsParams.isRetryEnabled
            }
            else -> {
                false
            }
        }
    }

    /**
     * Returns false for every key, whatever the params hold.
     */
    override fun isFeatureDisabled(key: AdsFeatureKey): Boolean = false
}
