/*
 * Five banner kinds built on BaseBannerAd. Each kind decides which BannerExtra views exist, what
 * they load on each refresh and which one is shown. BaseBannerAd calls build() once on the first
 * start, onRefresh() when its timer fires, and onLoaded or onFailed after each load answer.
 * Assigning shown makes the base show that view and hide the others. Only DefaultBannerAd opts out
 * of the timer and leaves refreshing its single view to MAX; the other kinds take ad units from
 * nextAdUnit(), which applies the manual-delays rotation.
 */
package bannerimpl

import android.app.Activity
import bannerusecases.DelayHelper
import bannerusecases.ExpandedUseCase
import com.lanbezo.applovinmax.ActivityRunner
import com.lanbezo.applovinmax.FAdsCallback
import com.lanbezo.applovinmax.FAdsConfig
import com.lanbezo.admobmediation.FAdsCustomBannerViewGroup
import features.FeatureFlags
import managers.AdsMediator
import rewardedshow.RewardedShowHelper
import tracking.AdEventTracker
import usecase.BackgroundTimeTrackingUseCase
import usecases.BannerViewClickHandlerUseCase
import usecases.InterstitialLoader
import usecases.RewardedDelayHelper

/** One view on the config's banner ad unit, refreshed by MAX's own auto refresh. */
class DefaultBannerAd(
    activity: Activity, container: FAdsCustomBannerViewGroup, config: FAdsConfig, mediator: AdsMediator,
    runner: ActivityRunner, callback: FAdsCallback, interstitialLoader: InterstitialLoader, flags: FeatureFlags,
    delayHelper: DelayHelper, tracking: BackgroundTimeTrackingUseCase, expanded: ExpandedUseCase,
    rewardedDelayHelper: RewardedDelayHelper, adEventTracker: AdEventTracker, showHelper: RewardedShowHelper,
    clickHandler: BannerViewClickHandlerUseCase
) : BaseBannerAd(activity, container, config, mediator, runner, callback, interstitialLoader, flags, delayHelper,
    tracking, expanded, rewardedDelayHelper, adEventTracker, showHelper, clickHandler) {
    /**
     * With this false, scheduleRefresh never posts the refresh task, so onRefresh is never called
     * for this kind.
     */
    override fun refreshesByTimer(): Boolean = false

    override fun build() {
        // The only view is marked as the first request and loads the plain config ad unit, never a
        // rotated one, then becomes shown.
        shown = createView(config.bannerAdUnit, "main", true).also { it.load(config.bannerAdUnit) }
    }

    override fun onRefresh() {}
}

/** One view that the timer reloads, on the rotated ad unit when rotation is on. */
class SingleViewBannerAd(
    activity: Activity, container: FAdsCustomBannerViewGroup, config: FAdsConfig, mediator: AdsMediator,
    runner: ActivityRunner, callback: FAdsCallback, interstitialLoader: InterstitialLoader, flags: FeatureFlags,
    delayHelper: DelayHelper, tracking: BackgroundTimeTrackingUseCase, expanded: ExpandedUseCase,
    rewardedDelayHelper: RewardedDelayHelper, adEventTracker: AdEventTracker, showHelper: RewardedShowHelper,
    clickHandler: BannerViewClickHandlerUseCase
) : BaseBannerAd(activity, container, config, mediator, runner, callback, interstitialLoader, flags, delayHelper,
    tracking, expanded, rewardedDelayHelper, adEventTracker, showHelper, clickHandler) {
    override fun build() {
        // Unlike the default kind, this view is not marked as the first request and its ad unit
        // comes from rotation. shown is assigned at build, without waiting for the load answer.
        shown = createView(config.bannerAdUnit, "main", false).also { it.load(nextAdUnit()) }
    }

    override fun onRefresh() {
        // Reloads the same view in place, with the ad unit for the new refresh count.
        shown?.load(nextAdUnit())
    }
}

/**
 * Two views: the hidden one loads on each refresh and is swapped on screen once loaded, so the
 * shown banner never goes blank while the next one loads.
 */
class TwoViewsBannerAd(
    activity: Activity, container: FAdsCustomBannerViewGroup, config: FAdsConfig, mediator: AdsMediator,
    runner: ActivityRunner, callback: FAdsCallback, interstitialLoader: InterstitialLoader, flags: FeatureFlags,
    delayHelper: DelayHelper, tracking: BackgroundTimeTrackingUseCase, expanded: ExpandedUseCase,
    rewardedDelayHelper: RewardedDelayHelper, adEventTracker: AdEventTracker, showHelper: RewardedShowHelper,
    clickHandler: BannerViewClickHandlerUseCase
) : BaseBannerAd(activity, container, config, mediator, runner, callback, interstitialLoader, flags, delayHelper,
    tracking, expanded, rewardedDelayHelper, adEventTracker, showHelper, clickHandler) {
    /**
     * The view whose load is in flight; only its own load answer may take the screen.
     */
    private var loading: BannerView? = null

    override fun build() {
        // Both views start hidden and only the first one loads; shown stays null until that load
        // answers, so nothing is visible before then.
        val first = createView(config.bannerAdUnit, "view1", false)
        createView(config.bannerAdUnit, "view2", false)
        loading = first
        first.load(nextAdUnit())
    }

    override fun onRefresh() {
        // Takes the view that is not on screen. Before anything is shown this is the first view,
        // so a failed first load is retried on it.
        val next = views.firstOrNull { it !== shown } ?: return
        loading = next
        next.load(nextAdUnit())
    }

    override fun onLoaded(view: BannerView) {
        // Answers from any view other than the one loading are ignored, so only the freshly loaded
        // view replaces the shown one.
        if (view === loading) {
            // setSwamped is called on the view before it becomes shown; assigning shown then hides
            // the other view.
            view.setSwamped()
            shown = view
        }
    }
}

/**
 * The main ad unit and one view per extra model load side by side; the loaded view that paid the
 * most is shown. Every view reloads on each refresh.
 */
class ExtraWaterfallBannerAd(
    activity: Activity, container: FAdsCustomBannerViewGroup, config: FAdsConfig, mediator: AdsMediator,
    runner: ActivityRunner, callback: FAdsCallback, interstitialLoader: InterstitialLoader, flags: FeatureFlags,
    delayHelper: DelayHelper, tracking: BackgroundTimeTrackingUseCase, expanded: ExpandedUseCase,
    rewardedDelayHelper: RewardedDelayHelper, adEventTracker: AdEventTracker, showHelper: RewardedShowHelper,
    clickHandler: BannerViewClickHandlerUseCase
) : BaseBannerAd(activity, container, config, mediator, runner, callback, interstitialLoader, flags, delayHelper,
    tracking, expanded, rewardedDelayHelper, adEventTracker, showHelper, clickHandler) {
    /**
     * Read once from the config. Extra ad unit i belongs to view i+1, because the main view is
     * created first at index 0.
     */
    private val extraAdUnits = config.bannerExtraModels.map { it.adUnit }

    override fun build() {
        // Creation order fixes the indexes onRefresh relies on: main at 0 and the extras after it
        // in config order, so two extras give records main, extra1 and extra2.
        createView(config.bannerAdUnit, "main", false).setRevenueKey("main")
        extraAdUnits.forEachIndexed { i, adUnit -> createView(adUnit, "extra${i + 1}", false).setRevenueKey("extra${i + 1}") }
        onRefresh()
    }

    override fun onRefresh() {
        // Only the main view rotates. Extra view i loads extraAdUnits[i-1], so view 2 loads the
        // second extra ad unit.
        views.forEachIndexed { i, view -> view.load(if (i == 0) nextAdUnit() else extraAdUnits[i - 1]) }
    }

    override fun onLoaded(view: BannerView) {
        // Re-picks on every answer among all loaded views: with main at 0.4 and extra1 at 0.7,
        // extra1 is shown. The answering view is used only if no view reports loaded.
        shown = views.filter { it.isLoaded() }.maxByOrNull { it.getRevenue() } ?: view
    }

    override fun checkExtraModels(models: List<*>?): Boolean =
        models.orEmpty().filterIsInstance<bannermodel.BannerExtraModel>().map { it.adUnit } != extraAdUnits
}

/**
 * One view that walks the config's cascade floors in order: a failed floor moves straight to the
 * next, and each refresh starts again from the first.
 */
class CascadeFloorBannerAd(
    activity: Activity, container: FAdsCustomBannerViewGroup, config: FAdsConfig, mediator: AdsMediator,
    runner: ActivityRunner, callback: FAdsCallback, interstitialLoader: InterstitialLoader, flags: FeatureFlags,
    delayHelper: DelayHelper, tracking: BackgroundTimeTrackingUseCase, expanded: ExpandedUseCase,
    rewardedDelayHelper: RewardedDelayHelper, adEventTracker: AdEventTracker, showHelper: RewardedShowHelper,
    clickHandler: BannerViewClickHandlerUseCase
) : BaseBannerAd(activity, container, config, mediator, runner, callback, interstitialLoader, flags, delayHelper,
    tracking, expanded, rewardedDelayHelper, adEventTracker, showHelper, clickHandler) {
    /**
     * A missing or empty floor list falls back to the config's banner ad unit, so floors always
     * has at least one entry.
     */
    private val floors = config.bannerCascadeFloors?.floors?.map { it.adUnit }?.takeIf { it.isNotEmpty() }
        ?: listOf(config.bannerAdUnit)
    /**
     * Index into floors of the load in flight.
     */
    private var floor = 0

    override fun build() {
        // One view serves every floor, and its record starts as floor1.
        shown = createView(floors[0], "floor1", false)
        onRefresh()
    }

    override fun onRefresh() {
        // Each refresh restarts at the first floor; floors never go through nextAdUnit rotation.
        floor = 0
        shown?.setWaterfallRecord("floor1")
        shown?.load(floors[0])
    }

    override fun onFailed(view: BannerView) {
        // With three floors, a failure at index 0 loads the second floor's ad unit under record
        // floor2, and a failure at index 1 loads floor3. A failure at index 2 falls through to a
        // timer refresh that starts over at floor1.
        if (floor + 1 < floors.size) {
            floor++
            view.setWaterfallRecord("floor${floor + 1}")
            view.load(floors[floor])
        } else {
            // The last floor failed: wait the usual delay, then start over from the first floor.
            scheduleRefresh()
        }
    }
}
