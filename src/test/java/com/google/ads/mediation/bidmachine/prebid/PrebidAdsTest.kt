package com.google.ads.mediation.bidmachine.prebid

import android.app.Activity
import android.os.Looper
import com.google.ads.mediation.bidmachine.BidMachineUtils
import com.google.ads.mediation.bidmachine.common.f_2
import com.google.ads.mediation.bidmachine.common.h_2
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import io.bidmachine.banner.BannerRequest
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.rewarded.RewardedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrebidAdsTest {
        /**
         * A fully set up activity, created per test instance, into which ads load and show.
         */
        private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        /**
         * Every event in arrival order; assertions compare the whole list, so an extra or missing
         * callback fails the test.
         */
        private val events = mutableListOf<String>()

        /** The mediation host's callbacks: each records what it got. */
        private val callback = object : MediationAdLoadCallback<Any, MediationRewardedAdCallback> {
                override fun onSuccess(mediationAd: Any): MediationRewardedAdCallback {
                        // Records the simple class name of the loaded object, which the tests
                        // compare with the adapter class that did the load.
                        events += "loaded ${mediationAd.javaClass.simpleName}"
                        return object : MediationRewardedAdCallback {
                                override fun onAdOpened() { events += "opened" }
                                override fun onAdFailedToShow(adError: AdError) { events += "show failed" }
                                override fun reportAdImpression() { events += "impression" }
                                override fun reportAdClicked() { events += "clicked" }
                                override fun onAdClosed() { events += "closed" }
                                override fun onUserEarnedReward() { events += "reward" }
                        }
                }

                override fun onFailure(adError: AdError) {
                        // Records the code and the message, so a test can tell which failure path
                        // was taken.
                        events += "failed ${adError.code} ${adError.message}"
                }
        }

        /**
         * Lets queued main-looper work run, which is where load and show results are delivered.
         */
        private fun idle() = shadowOf(Looper.getMainLooper()).idle()

        @Test
        fun bannerLoadsFromTheRequestAppendedToTheAdMobRequest() {
                val request = BannerRequest("banner")
                val builder = AdRequest.Builder()
                BidMachineUtils.appendRequest(builder, request)
                val extras = builder.build().getNetworkExtrasBundle(BidMachineUtils::class.java)
                // Must hand back the very same object that was appended, not a copy.
                val found = BidMachineUtils.takeRequest(extras)
                assertSame(request, found)
                // Taking a request removes it, so a second take from the same extras gives null.
                assertNull(BidMachineUtils.takeRequest(extras))

                val banner = b_2(callback)
                // No view exists before a load.
                assertNull(banner.view)
                banner.load(activity, found as Any)
                idle()
                // Exactly one success and nothing else; a show event here would mean the banner
                // reported events on load.
                assertEquals(listOf("loaded b_2"), events)
                assertNotNull(banner.view)
        }

        @Test
        fun rewardedShowReportsItsEventsAndReward() {
                val rewarded = e_2(callback)
                rewarded.load(activity, RewardedRequest("rewarded") as Any)
                idle()
                rewarded.showAd(activity)
                idle()
                // The order is part of the contract: open, then impression, then reward, then
                // close.
                assertEquals(listOf("loaded e_2", "opened", "impression", "reward", "closed"), events)
        }

        @Test
        fun noFillAndMissingRequestFailTheLoad() {
                // The no-fill placement fails only asynchronously, after idle().
                c_2(callback).load(activity, InterstitialRequest(io.bidmachine.AdRequest.NO_FILL_PLACEMENT))
                // A null request is refused at once, so its failure (code 1) is recorded before
                // the queued no-fill failure (code 3), even though it was loaded second.
                c_2(callback).load(activity, null as InterstitialRequest?)
                idle()
                assertEquals(listOf("failed 1 No prebid BidMachine request", "failed 3 No fill"), events)
        }

        @Test
        fun priceIsReadFromNumbersAndEitherDecimalSeparator() {
                // Numbers are widened to Double directly.
                assertEquals(2.5, f_2.toDouble(2.5)!!, 0.0)
                assertEquals(3.0, f_2.toDouble(3)!!, 0.0)
                // With both separators present, the later one is taken as the decimal point:
                // "1,234.5" gives 1234.5 and "1.234,56" gives 1234.56.
                assertEquals(1234.5, f_2.toDouble("1,234.5")!!, 1e-9)
                assertEquals(1234.56, f_2.toDouble("1.234,56")!!, 1e-9)
                // A lone comma counts as the decimal separator.
                assertEquals(1.5, f_2.toDouble("1,5")!!, 1e-9)
                // Blank or unparseable text gives -1.0 rather than null.
                assertEquals(-1.0, f_2.toDouble(" ")!!, 0.0)
                assertEquals(-1.0, f_2.toDouble("abc")!!, 0.0)
                // A Long is not one of the accepted number types and gives null.
                assertNull(f_2.toDouble(4L))
        }

        @Test
        fun versionsComeFromTheVersionStrings() {
                // Both versions come from the version strings through toString(), so the expected
                // values have to change whenever those strings do.
                assertEquals("3.4.48", h_2.adapterVersionInfo().toString())
                assertEquals("3.4.0", h_2.sdkVersionInfo().toString())
        }
}
