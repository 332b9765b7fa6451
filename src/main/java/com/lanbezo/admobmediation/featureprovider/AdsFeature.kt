/*
 * Lists the ad features that can be switched on or off, each carrying an integer key and a default
 * state through the AdsFeatureKey interface. Every entry passes both values explicitly, so the
 * constructor default of true is not used here, and key 3 is skipped. AdsFeatureFlagProvider
 * matches these entries by identity and reads neither key nor isDefaultEnabled.
 */
package com.lanbezo.admobmediation.featureprovider

/**
 * The constructor properties override the AdsFeatureKey members, so code holding only the
 * interface still sees each entry's key and default.
 */
enum class AdsFeature(override val key: Int, override val isDefaultEnabled: Boolean = true) :
    AdsFeatureKey {
    SHOULD_INVOKE_REWARD_FALLBACK(1, true),
    SHOULD_DISABLE_CONSENT_INIT_SDK(2, false),
    MEDIATION_IS_ADAPTIVE_BANNER_FROM_CONFIG(4, false),
    MEDIATION_IS_ADAPTIVE_BANNER_FROM_USER(5, false),
    INTERSTITIAL_TEST_OPTION_FAIL_TO_PLAY(6, false),
    INTERSTITIAL_TEST_OPTION_FAIL_TO_SHOW(7, false),
    REWARDED_TEST_OPTION_FAIL_TO_PLAY(8, false),
    REWARDED_TEST_OPTION_FAIL_TO_SHOW(9, false),
    IS_IMMEDIATELY_EVENTS(10, false),
    MAPPING_NETWORKS(11, true),
    BLOCK_BANNER_TOUCH_BY_ZONE(12, false),
    IS_CLICK_RESUME_TIME_HANDLER(13, false),
    IS_INTERSTITIAL_REPORTING_THRESHOLD(14, false),
    IS_CUSTOM_TIMEOUT_INIT(15, true),
    IS_EVENT_TIMEOUT_INIT(16, true),
    IS_BID_MACHINE_ENABLE(17, false),
    IS_BID_MACHINE_BANNER_ENABLE(18, false),
    IS_BID_MACHINE_INTERSTITIAL_ENABLE(19, false),
    IS_BID_MACHINE_REWARDED_ENABLE(20, false),
    IS_IMMEDIATELY_ADJUST_EVENTS(21, true),
    IS_AD_INSPECTOR_ENABLED(22, false),
    BANNER_SINGLE_VIEW_AUTO_REFRESH(23, false),
    BANNER_SINGLE_VIEW_TIMER_REFRESH(24, false),
    BANNER_TWO_VIEWS_TIMER_REFRESH(25, false),
    INTERSTITIAL_ADMOB_PRELOADING(26, false),
    REWARDED_ADMOB_PRELOADING(27, false),
    ADS_EDGE_TO_EDGE_SUPPORT(28, true),
    IS_BANNER_DYN_SHOW_TIME(29, false),
    BANNER_CACHED_EVENT_SEND(30, true),
    BANNER_REQUEST_EVENT_SEND(31, true),
    AD_CONTENT_TARGET_URL(32, true),
}
