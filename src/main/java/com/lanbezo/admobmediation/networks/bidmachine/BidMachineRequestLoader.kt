/*
 * Builds per-format BidMachine requests for AdMob bids. configure copies the interstitial and
 * rewarded switches from params, while the banner switch is read from params on each call. Each
 * load replaces the stored request and then posts the callback to the main looper. The callback
 * therefore runs later, even when load is called on the main thread. The destroy methods drop the
 * stored request.
 */
package com.lanbezo.admobmediation.networks.bidmachine

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.lanbezo.admobmediation.FAdsParams
import io.bidmachine.BidMachine
import io.bidmachine.banner.BannerRequest
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.rewarded.RewardedRequest

/**
 * Fetches the BidMachine bid that goes into an AdMob request, one per format. A format that is
 * off in the config, or an SDK not initialized, answers null (no bid). Answers come on the main
 * looper.
 */
object BidMachineRequestLoader {
    private const val PLACEMENT = "default"
    /**
     * Posting through this main-looper handler means a callback never runs inside the load call
     * itself.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Volatile, so a value written by configure is seen by loads running on other threads.
     */
    @Volatile private var interstitialEnabled = false
    @Volatile private var rewardedEnabled = false
    private var bannerRequest: BannerRequest? = null
    private var interstitialRequest: InterstitialRequest? = null
    private var rewardedRequest: RewardedRequest? = null

    fun configure(params: FAdsParams) {
        interstitialEnabled = params.primaryParams.isInterstitialEnabled
        rewardedEnabled = params.primaryParams.isRewardedEnabled
    }

    fun loadBannerRequest(params: FAdsParams, context: Activity, callback: (BannerRequest?) -> Unit) {
        bannerRequest = if (BidMachine.isInitialized() && params.primaryParams.isBannerEnabled) BannerRequest(PLACEMENT) else null
        // The value is captured now, so a later load or destroy cannot change what this callback
        // receives.
        val request = bannerRequest
        handler.post { callback(request) }
    }

    fun loadInterstitialRequest(context: Activity, callback: (InterstitialRequest?) -> Unit) {
        // Until configure runs, the flag is false and the callback gets null.
        interstitialRequest = if (BidMachine.isInitialized() && interstitialEnabled) InterstitialRequest(PLACEMENT) else null
        val request = interstitialRequest
        handler.post { callback(request) }
    }

    fun loadRewardedRequest(context: Activity, callback: (RewardedRequest?) -> Unit) {
        rewardedRequest = if (BidMachine.isInitialized() && rewardedEnabled) RewardedRequest(PLACEMENT) else null
        val request = rewardedRequest
        handler.post { callback(request) }
    }

    fun destroyBannerRequest() { bannerRequest = null }
    fun destroyInterstitialRequest() { interstitialRequest = null }
    fun destroyRewardedRequest() { rewardedRequest = null }
}
