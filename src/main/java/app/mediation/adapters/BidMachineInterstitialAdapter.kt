/*
 * Adds a BidMachine interstitial bid to an AdMob AdRequest.Builder before that request is sent.
 * loadBid asks BidMachineRequestLoader for an InterstitialRequest and does not pass fAdsParams on.
 * When the request arrives, dispatchInterstitial appends it with BidMachineUtils.appendRequest
 * only if it is non-null. It then always runs the callback on the UI thread with the same builder,
 * so a missing bid does not stop loading. cleanup delegates to destroyInterstitialRequest.
 */
package app.mediation.adapters

import android.app.Activity
import com.lanbezo.admobmediation.AdCallback
import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.networks.bidmachine.BidMachineRequestLoader
import com.google.ads.mediation.bidmachine.BidMachineUtils
import com.google.android.gms.ads.AdRequest
import io.bidmachine.interstitial.InterstitialRequest

class BidMachineInterstitialAdapter : AdLoader {

    override fun loadBid(
        fAdsParams: FAdsParams,
        adRequest: AdRequest.Builder,
        context: Activity,
        biddingCallback: AdCallback<AdRequest.Builder>
    ) {
        BidMachineRequestLoader.loadInterstitialRequest(context) { request ->
            dispatchInterstitial(context, adRequest, biddingCallback, request)
        }
    }

    override fun cleanup() {
        BidMachineRequestLoader.destroyInterstitialRequest()
    }

    companion object {

        fun dispatchInterstitial(
            activity: Activity,
            builder: AdRequest.Builder,
            callback: AdCallback<AdRequest.Builder>,
            request: InterstitialRequest?
        ) {
            request?.let { BidMachineUtils.appendRequest(builder, it) }
            activity.runOnUiThread { invokeCallback(callback, builder) }
        }

        fun invokeCallback(callback: AdCallback<AdRequest.Builder>, builder: AdRequest.Builder) {
            callback.invoke(builder)
        }
    }
}
