/*
 * Adds a BidMachine rewarded bid to an AdMob AdRequest.Builder before that request is sent.
 * loadBid asks BidMachineRequestLoader for a RewardedRequest, leaving fAdsParams unused. When the
 * request arrives, dispatchRewarded appends it with BidMachineUtils.appendRequest only if it is
 * non-null. It then always invokes the callback on the UI thread with that same builder, so
 * loading continues without a bid. cleanup delegates to destroyRewardedRequest on the loader.
 */
package app.mediation.adapters

import android.app.Activity
import com.lanbezo.admobmediation.AdCallback
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.networks.bidmachine.BidMachineRequestLoader
import com.google.ads.mediation.bidmachine.BidMachineUtils
import com.google.android.gms.ads.AdRequest
import io.bidmachine.rewarded.RewardedRequest

class BidMachineRewardedAdapter : AdLoader {
    override fun loadBid(
        fAdsParams: FAdsParams,
        adRequest: AdRequest.Builder,
        context: Activity,
        biddingCallback: AdCallback<AdRequest.Builder>
    ) {
        BidMachineRequestLoader.loadRewardedRequest(context) { request ->
            dispatchRewarded(context, adRequest, biddingCallback, request)
        }
    }

    override fun cleanup() {
        BidMachineRequestLoader.destroyRewardedRequest()
    }

    companion object {

        fun dispatchRewarded(
            activity: Activity,
            builder: AdRequest.Builder,
            callback: AdCallback<AdRequest.Builder>,
            request: RewardedRequest?
        ) {
            request?.let { BidMachineUtils.appendRequest(builder, it) }
            activity.runOnUiThread { invokeCallback(callback, builder) }
        }

        private fun invokeCallback(callback: AdCallback<AdRequest.Builder>, builder: AdRequest.Builder) {
            callback.invoke(builder)
        }
    }
}
