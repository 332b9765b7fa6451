/*
 * Each class picks the ordered list of ad unit ids for one kind of fullscreen ad and inherits all
 * loading and showing from FAdsInterstitial or FAdsRewarded. Every class overrides adUnits(), and
 * the post-bid interstitial also overrides onAdHidden. The lists are built from the shared
 * FAdsConfig each time adUnits() is called, so they follow the config's current values. The two
 * segmented kinds also read the FAdsEcpmSegmentation they are given, which caches the chosen
 * segment until it is reset. The remaining constructor parameters are passed through to the base
 * class or only accepted.
 */
package com.lanbezo.applovinmax

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import delay.DelayController
import features.FeatureFlags
import managers.AdsMediator
import rewardedshow.RewardedShowHelper
import usecase.BackgroundTimeTrackingUseCase
import usecases.BannerLoader
import usecases.InterstitialLoader
import usecases.RewardedDelayHelper

/** Tries the config's first, second and third fullscreen ad units, then the interstitial one. */
class FAdsFastWaterfallInterstitial(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, mediator: AdsMediator,
    callback: FAdsCallback, loader: InterstitialLoader, placementHelper: AdPlacementHelper, flags: FeatureFlags,
    runner: ActivityRunner, delayController: DelayController, tracking: BackgroundTimeTrackingUseCase,
    delayHelper: RewardedDelayHelper, bannerLoader: BannerLoader, showHelper: RewardedShowHelper
) : FAdsInterstitial(activity, config, listener, null, mediator, callback, loader, placementHelper, flags, tracking, bannerLoader) {
    override fun adUnits(): List<String> = config.fullscreenAdUnits.let {
        if (it == null) listOf(config.interstitialAdUnit)
        else listOf(it.firstAdUnit, it.secondAdUnit, it.thirdAdUnit, config.interstitialAdUnit)
    }
}

/** The interstitial ad unit, then the config's extra ad unit. */
class FAdsExtraWaterfallInterstitial(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, preloaded: MaxInterstitialAd?,
    mediator: AdsMediator, callback: FAdsCallback, loader: InterstitialLoader, placementHelper: AdPlacementHelper,
    flags: FeatureFlags, runner: ActivityRunner, delayController: DelayController, tracking: BackgroundTimeTrackingUseCase,
    delayHelper: RewardedDelayHelper, bannerLoader: BannerLoader, showHelper: RewardedShowHelper
) : FAdsInterstitial(activity, config, listener, preloaded, mediator, callback, loader, placementHelper, flags, tracking, bannerLoader) {
    /**
     * listOfNotNull drops the extra unit when extraAdUnitConfig or its adUnit is null. In that
     * case the list is just [interstitial].
     */
    override fun adUnits(): List<String> = listOfNotNull(config.interstitialAdUnit, config.extraAdUnitConfig?.adUnit)
}

/** The ad unit of the user's eCPM segment, else the interstitial one. */
class FAdsSegmentedInterstitial(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, preloaded: MaxInterstitialAd?,
    mediator: AdsMediator, callback: FAdsCallback, loader: InterstitialLoader, placementHelper: AdPlacementHelper,
    flags: FeatureFlags, delayController: DelayController, tracking: BackgroundTimeTrackingUseCase,
    delayHelper: RewardedDelayHelper, bannerLoader: BannerLoader, showHelper: RewardedShowHelper,
    private val segmentation: FAdsEcpmSegmentation
) : FAdsInterstitial(activity, config, listener, preloaded, mediator, callback, loader, placementHelper, flags, tracking, bannerLoader) {
    /**
     * The list always holds exactly one id. getFloorConfig() returns the cached segment match, so
     * repeated calls give the same unit until the segmentation is reset. With no matching segment
     * the list is [interstitial].
     */
    override fun adUnits(): List<String> = listOf(segmentation.getFloorConfig()?.adUnit ?: config.interstitialAdUnit)
}

/** Floor optimization: the segment's high-floor ad unit first, then the interstitial one. */
class FAdsFloorInterstitial(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, mediator: AdsMediator,
    callback: FAdsCallback, loader: InterstitialLoader, placementHelper: AdPlacementHelper, flags: FeatureFlags,
    delayController: DelayController, tracking: BackgroundTimeTrackingUseCase, delayHelper: RewardedDelayHelper,
    bannerLoader: BannerLoader, showHelper: RewardedShowHelper, private val segmentation: FAdsEcpmSegmentation
) : FAdsInterstitial(activity, config, listener, null, mediator, callback, loader, placementHelper, flags, tracking, bannerLoader) {
    /**
     * The floor unit comes first when a segment matches, for example [F, I]. With no match,
     * listOfNotNull leaves only [I].
     */
    override fun adUnits(): List<String> = listOfNotNull(segmentation.getFloorConfig()?.adUnit, config.interstitialAdUnit)
}

/** The config's interstitial cascade in order, else the interstitial ad unit. */
class FAdsCascadeInterstitial(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, mediator: AdsMediator,
    callback: FAdsCallback, loader: InterstitialLoader, placementHelper: AdPlacementHelper, flags: FeatureFlags,
    delayController: DelayController, tracking: BackgroundTimeTrackingUseCase, delayHelper: RewardedDelayHelper,
    bannerLoader: BannerLoader, showHelper: RewardedShowHelper
) : FAdsInterstitial(activity, config, listener, null, mediator, callback, loader, placementHelper, flags, tracking, bannerLoader) {
    /**
     * The fallback applies only when the cascade or its adUnits list is null. A cascade whose
     * adUnits list is empty yields an empty list, not the interstitial unit. The cascade's order
     * is kept, because map preserves it.
     */
    override fun adUnits(): List<String> = config.interstitialCascade?.adUnits?.map { it.adUnit } ?: listOf(config.interstitialAdUnit)
}

/**
 * The interstitial ad unit, built once post-bidding is ready (FAdsCore waits for it). FAdsCore
 * keeps this instance after a show, so it loads its next ad itself once closed.
 */
class FAdsPostBidInterstitial(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, preloaded: MaxInterstitialAd?,
    mediator: AdsMediator, callback: FAdsCallback, loader: InterstitialLoader, placementHelper: AdPlacementHelper,
    flags: FeatureFlags, runner: ActivityRunner, delayController: DelayController, tracking: BackgroundTimeTrackingUseCase,
    delayHelper: RewardedDelayHelper, bannerLoader: BannerLoader, showHelper: RewardedShowHelper
) : FAdsInterstitial(activity, config, listener, preloaded, mediator, callback, loader, placementHelper, flags, tracking, bannerLoader) {
    /**
     * Post-bid uses the single interstitial unit, and the same instance serves every later show.
     */
    override fun adUnits(): List<String> = listOf(config.interstitialAdUnit)

    /**
     * Reloading here is what refills this instance after each show.
     */
    override fun onAdHidden(ad: MaxAd) {
        // The base class handles the close first, so the new load starts only after that handling
        // has run.
        super.onAdHidden(ad)
        load()
    }
}

/** The interstitial ad unit alone. */
class FAdsDefaultInterstitial(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, preloaded: MaxInterstitialAd?,
    mediator: AdsMediator, callback: FAdsCallback, loader: InterstitialLoader, placementHelper: AdPlacementHelper,
    flags: FeatureFlags, delayController: DelayController, tracking: BackgroundTimeTrackingUseCase,
    delayHelper: RewardedDelayHelper, bannerLoader: BannerLoader, showHelper: RewardedShowHelper
) : FAdsInterstitial(activity, config, listener, preloaded, mediator, callback, loader, placementHelper, flags, tracking, bannerLoader) {
    override fun adUnits(): List<String> = listOf(config.interstitialAdUnit)
}

/** The rewarded ad unit, then the config's extra ad unit. */
class FAdsExtraWaterfallRewarded(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, mediator: AdsMediator,
    callback: FAdsCallback, loader: InterstitialLoader, flags: FeatureFlags, delayController: DelayController,
    placementHelper: AdPlacementHelper, tracking: BackgroundTimeTrackingUseCase, delayHelper: RewardedDelayHelper,
    showHelper: RewardedShowHelper
) : FAdsRewarded(activity, config, listener, mediator, callback, loader, flags, delayController, placementHelper, tracking, delayHelper, showHelper) {
    /**
     * As with the extra interstitial, a null extra unit leaves just [rewarded].
     */
    override fun adUnits(): List<String> = listOfNotNull(config.rewardedAdUnit, config.extraAdUnitConfig?.adUnit)
}

/** The config's rewarded cascade in order, else the rewarded ad unit. */
class FAdsCascadeRewarded(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, mediator: AdsMediator,
    callback: FAdsCallback, loader: InterstitialLoader, flags: FeatureFlags, delayController: DelayController,
    placementHelper: AdPlacementHelper, tracking: BackgroundTimeTrackingUseCase, delayHelper: RewardedDelayHelper,
    showHelper: RewardedShowHelper
) : FAdsRewarded(activity, config, listener, mediator, callback, loader, flags, delayController, placementHelper, tracking, delayHelper, showHelper) {
    /**
     * The fallback applies only when the cascade or its list is null. An empty list stays empty.
     */
    override fun adUnits(): List<String> = config.rewardedCascade?.adUnits?.map { it.adUnit } ?: listOf(config.rewardedAdUnit)
}

/** The rewarded ad unit alone. */
class FAdsDefaultRewarded(
    activity: Activity, config: FAdsConfig, listener: FAdsApplovinMaxListener?, mediator: AdsMediator,
    callback: FAdsCallback, loader: InterstitialLoader, flags: FeatureFlags, delayController: DelayController,
    placementHelper: AdPlacementHelper, tracking: BackgroundTimeTrackingUseCase, delayHelper: RewardedDelayHelper,
    showHelper: RewardedShowHelper
) : FAdsRewarded(activity, config, listener, mediator, callback, loader, flags, delayController, placementHelper, tracking, delayHelper, showHelper) {
    override fun adUnits(): List<String> = listOf(config.rewardedAdUnit)
}
