/*
 * Adds a BidMachine banner bid to an AdMob AdRequest.Builder before that request is sent. loadBid
 * asks BidMachineRequestLoader for a BannerRequest, passing fAdsParams along. When the request
 * arrives, dispatchBanner appends it to the builder with BidMachineUtils.appendRequest if it is
 * non-null. It then always invokes the callback on the UI thread with that same builder, so a
 * missing bid still lets loading continue. cleanup delegates to the loader's destroyBannerRequest.
 */
package app.mediation.adapters

import android.app.Activity
import com.lanbezo.admobmediation.AdCallback
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.networks.bidmachine.BidMachineRequestLoader
import com.google.ads.mediation.bidmachine.BidMachineUtils
import com.google.android.gms.ads.AdRequest
import io.bidmachine.banner.BannerRequest

class BidMachineBannerAdapter : AdLoader {

    override fun loadBid(
        fAdsParams: FAdsParams,
        adRequest: AdRequest.Builder,
        context: Activity,
        biddingCallback: AdCallback<AdRequest.Builder>
    ) {
        BidMachineRequestLoader.loadBannerRequest(fAdsParams, context) { request ->
            dispatchBanner(context, adRequest, biddingCallback, request)
        }
    }

    override fun cleanup() {
        BidMachineRequestLoader.destroyBannerRequest()
    }

    companion object {

        fun dispatchBanner(
            activity: Activity,
            builder: AdRequest.Builder,
            callback: AdCallback<AdRequest.Builder>,
            request: BannerRequest?
        ) {
            request?.let { BidMachineUtils.appendRequest(builder, it) }
            activity.runOnUiThread { invokeCallback(callback, builder) }
        }

        private fun invokeCallback(callback: AdCallback<AdRequest.Builder>, builder: AdRequest.Builder) {
            callback.invoke(builder)
        }
    }
}
