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

@RunWith(RobolectricTestRunner::class)
class AdmobConfigTest {
    @Test
    fun configWithoutFullscreenBlocksLoadsWithMillisecondDelaysAndTheConsentSwitch() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val params = FAdsParams()
        val json = """{"ads":{"bannerAdUnit":"b","banner":{"waterfallsDelays":[1.5,3]},"settings":{"isShouldDisableConsentInitSDK":1}}}"""
        FAdsUtils.parseAdConfig(activity, params, json, null, "A", null)
        assertTrue(params.isInitialized)
        assertArrayEquals(longArrayOf(1500, 3000), params.bannerDelays)
        val features = AdsFeatureFlagProvider(params)
        assertTrue(features.isEnabled(AdsFeature.SHOULD_DISABLE_CONSENT_INIT_SDK))
        assertFalse(features.isEnabled(AdsFeature.REWARDED_TEST_OPTION_FAIL_TO_PLAY))
    }
}
