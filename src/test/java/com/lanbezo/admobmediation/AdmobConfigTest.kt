/*
 * Checks two pieces of setup without starting the module through FAdsAdmob. The first test parses
 * a config straight into FAdsParams and reads the converted values through the params and the
 * feature-flag provider. The second initializes BidMachine, configures the request loader with
 * params, and lets two format adapters try to attach a bid to an AdMob request builder. Looper
 * idles are needed after BidMachine initialization and after the bid loads before the results can
 * be read.
 */
package com.lanbezo.admobmediation

import android.app.Activity
import com.lanbezo.admobmediation.featureprovider.AdsFeature
import com.lanbezo.admobmediation.featureprovider.AdsFeatureFlagProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.os.Looper
import app.mediation.adapters.BidMachineInterstitialAdapter
import app.mediation.adapters.BidMachineRewardedAdapter
import com.google.ads.mediation.bidmachine.BidMachineUtils
import com.google.android.gms.ads.AdRequest
import com.lanbezo.admobmediation.networks.bidmachine.BidMachineRequestLoader
import io.bidmachine.BidMachine
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdmobConfigTest {
    @Test
    fun configWithoutFullscreenBlocksLoadsWithMillisecondDelaysAndTheConsentSwitch() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val params = FAdsParams()
        // The config has a banner block and settings but no interstitial or rewarded block, and it
        // must still parse. Waterfall delays are written in seconds.
        val json = """{"ads":{"bannerAdUnit":"b","banner":{"waterfallsDelays":[1.5,3]},"settings":{"isShouldDisableConsentInitSDK":1}}}"""
        // Parses straight into the given params instead of going through the module entry point.
        FAdsUtils.parseAdConfig(activity, params, json, null, "A", null)
        assertTrue(params.isInitialized)
        // Seconds become milliseconds: 1.5 becomes 1500 and 3 becomes 3000.
        assertArrayEquals(longArrayOf(1500, 3000), params.bannerDelays)
        val features = AdsFeatureFlagProvider(params)
        // The settings flag 1 turns the matching feature on.
        assertTrue(features.isEnabled(AdsFeature.SHOULD_DISABLE_CONSENT_INIT_SDK))
        // A flag missing from the config reads as disabled.
        assertFalse(features.isEnabled(AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_PLAY))
    }

    @Test
    fun aBidMachineBidGoesOnlyIntoRequestsOfEnabledFormats() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Initialization finishes on the main looper, so the idle that follows is needed before
        // bids can load.
        BidMachine.initialize(activity, "key", null)
        shadowOf(Looper.getMainLooper()).idle()
        // Only the interstitial format is enabled, which is the case the rewarded assertion
        // depends on.
        val params = FAdsParams().apply { primaryParams.isInterstitialEnabled = true }
        BidMachineRequestLoader.configure(params)
        val built = HashMap<String, AdRequest>()
        // The adapter passes its builder to the callback, and the callback builds the request so
        // the extras can be checked.
        BidMachineInterstitialAdapter().loadBid(params, AdRequest.Builder(), activity) { built["inter"] = it.build() }
        BidMachineRewardedAdapter().loadBid(params, AdRequest.Builder(), activity) { built["rewarded"] = it.build() }
        // Lets the bid loads finish before the results are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(built["inter"]!!.getNetworkExtrasBundle(BidMachineUtils::class.java))
        // The rewarded builder must come back without BidMachine extras, because rewarded is not
        // enabled.
        assertNull(built["rewarded"]!!.getNetworkExtrasBundle(BidMachineUtils::class.java))
    }
}
