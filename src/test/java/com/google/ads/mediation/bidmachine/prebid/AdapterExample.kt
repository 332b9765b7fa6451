/*
 * Loads prebid ads through the adapter classes under Robolectric and prints each outcome to stdout
 * instead of asserting it. Every BidMachine request makes a round trip first: it is appended to an
 * AdMob request builder and then taken back out of the built request's network extras. Only then
 * is it handed to an adapter's load. The main looper is paused, so each load or show is followed
 * by an idle() before its callbacks can fire. The Yandex part at the end needs none of that setup.
 */
package com.google.ads.mediation.bidmachine.prebid

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import app.mediation.adapters.AdErrorMapper
import app.mediation.adapters.YandexServerParametersParser
import com.google.ads.mediation.bidmachine.BidMachineUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.yandex.mobile.ads.common.AdRequestError
import io.bidmachine.banner.BannerRequest
import io.bidmachine.rewarded.RewardedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the ads SDK's mediation host: the app appends prefetched BidMachine requests to AdMob
 * requests, the host takes them out and loads a prebid banner and rewarded ad through their
 * classes, printing what its callbacks get; then maps two Yandex errors and parses one
 * server-parameter bundle. Run: mvn -q test -Dtest=AdapterExample
 */
@RunWith(RobolectricTestRunner::class)
class AdapterExample {
        /**
         * Returns a load callback that prefixes every line with name, so output from several ads
         * in one run can be told apart.
         */
        private fun printingCallback(name: String) =
                object : MediationAdLoadCallback<Any, MediationRewardedAdCallback> {
                        // Returns a fresh show-event callback for each successful load, and the
                        // adapter reports later show events through it, so they print under the
                        // same name.
                        override fun onSuccess(mediationAd: Any): MediationRewardedAdCallback {
                                println("$name: onSuccess(${mediationAd.javaClass.name})")
                                return object : MediationRewardedAdCallback {
                                        override fun onAdOpened() = println("$name: onAdOpened")
                                        override fun onAdFailedToShow(adError: AdError) = println("$name: onAdFailedToShow $adError")
                                        override fun reportAdImpression() = println("$name: reportAdImpression")
                                        override fun reportAdClicked() = println("$name: reportAdClicked")
                                        override fun onAdClosed() = println("$name: onAdClosed")
                                        override fun onUserEarnedReward() = println("$name: onUserEarnedReward")
                                }
                        }

                        override fun onFailure(adError: AdError) = println("$name: onFailure $adError")
                }

        /** The app's side: an AdMob request carrying the prefetched BidMachine request. */
        private fun adMobRequest(request: io.bidmachine.AdRequest): AdRequest {
                // Appending to the builder is the app's only step; build() freezes the request,
                // with its extras, as the mediation host would receive it.
                val builder = AdRequest.Builder()
                BidMachineUtils.appendRequest(builder, request)
                return builder.build()
        }

        /** The host's side: the BidMachine request found in the AdMob request's extras. */
        private fun prebidRequest(adRequest: AdRequest): Any? {
                // The extras bundle is keyed by the BidMachineUtils class. The println shows what
                // the append actually stored.
                val extras = adRequest.getNetworkExtrasBundle(BidMachineUtils::class.java)
                println("extras for BidMachine: $extras")
                // Can return null, for example if nothing was appended or the request was already
                // taken.
                return BidMachineUtils.takeRequest(extras)
        }

        @Test
        fun run() {
                // Adapters need a real, fully set up activity to load and show into.
                val activity: Context = Robolectric.buildActivity(Activity::class.java).setup().get()
                // Runs everything queued on the paused main looper, where the load and show
                // callbacks are delivered.
                val idle = { shadowOf(Looper.getMainLooper()).idle() }

                val banner = b_2(printingCallback("banner"))
                val bannerRequest = prebidRequest(adMobRequest(BannerRequest("banner_placement")))
                println("banner: request $bannerRequest")
                // The cast to Any throws in Kotlin if prebidRequest returned null, so a failed
                // round trip stops the run here rather than reaching the adapter.
                banner.load(activity, bannerRequest as Any)
                idle()
                // Reads the view only after idle(); before the load callback has run it is null
                // and prints null.
                println("banner: getView() = ${banner.view?.javaClass?.simpleName}")

                val rewarded = e_2(printingCallback("rewarded"))
                rewarded.load(activity, prebidRequest(adMobRequest(RewardedRequest("rewarded_placement"))) as Any)
                idle()
                // Shown only after the load has completed on the looper, and followed by another
                // idle() so the show events get printed.
                rewarded.showAd(activity)
                idle()

                // Skips the AdMob round trip and passes the request straight in. The placement
                // constant is expected to end in onFailure rather than onSuccess.
                val noFill = e_2(printingCallback("rewarded no-fill"))
                noFill.load(activity, RewardedRequest(io.bidmachine.AdRequest.NO_FILL_PLACEMENT) as Any)
                idle()

                val mapper = AdErrorMapper()
                // Each Yandex request error is converted by code, so one mapper instance serves
                // both calls.
                println("yandex no fill -> ${mapper.convertRequestError(AdRequestError(AdRequestError.Code.NO_FILL, "No ads available"))}")
                println("yandex network -> ${mapper.convertRequestError(AdRequestError(AdRequestError.Code.NETWORK_ERROR, "Network error"))}")
                // The server parameters arrive as a single JSON string under the "parameter" key,
                // and the parser reads the ad unit from it.
                val bundle = Bundle().apply { putString("parameter", """{"adUnitId":"demo-banner-yandex"}""") }
                println("yandex parameters -> ${YandexServerParametersParser.parseServerParameters(bundle)}")
        }
}
