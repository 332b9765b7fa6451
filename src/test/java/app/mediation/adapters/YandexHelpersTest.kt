/*
 * Robolectric tests for the Yandex mediation helpers: error mapping to AdMob codes, reading server
 * parameters from a bundle, and the banner view wrapper. Each test builds its inputs directly, and
 * only the banner test needs an activity, which Robolectric creates and sets up.
 */
package app.mediation.adapters

import ads.YandexBannerMediationAd
import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import com.yandex.mobile.ads.banner.BannerAdView
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestError
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YandexHelpersTest {
        private val mapper = AdErrorMapper()

        @Test
        fun requestErrorsMapToTheAdMobCodeOfTheSameMeaning() {
                // No fill maps to 3, network error to 2, invalid request to 1 and internal error
                // to 0, the AdMob codes of the same meaning; the message passes through and the
                // domain is the Yandex SDK package.
                val noFill = mapper.convertRequestError(AdRequestError(AdRequestError.Code.NO_FILL, "no ads"))
                assertEquals(listOf(3, "no ads", "com.yandex.mobile.ads"), listOf(noFill.code, noFill.message, noFill.domain))
                assertEquals(2, mapper.convertRequestError(AdRequestError(AdRequestError.Code.NETWORK_ERROR, "")).code)
                assertEquals(1, mapper.convertRequestError(AdRequestError(AdRequestError.Code.INVALID_REQUEST, "")).code)
                assertEquals(0, mapper.convertRequestError(AdRequestError(AdRequestError.Code.INTERNAL_ERROR, "")).code)
                // A null request error still yields an error, code 1 with a fixed message, rather
                // than null.
                val none = mapper.convertRequestError(null)
                assertEquals(listOf(1, "Failed to load ad"), listOf(none.code, none.message))
                // A general AdError maps to 0 and keeps its description as the message.
                val general = mapper.convertAdError(AdError("broken"))
                assertEquals(listOf(0, "broken"), listOf(general.code, general.message))
        }

        @Test
        fun serverParametersAreReadFromTheParameterJson() {
                // The parameters arrive as a JSON string under the "parameter" key, and adUnitId
                // is read from it.
                val bundle = Bundle().apply { putString("parameter", """{"adUnitId":"R-M-1"}""") }
                assertEquals("R-M-1", YandexServerParametersParser.parseServerParameters(bundle).adUnitId)
        }

        /**
         * An absent key and truncated JSON both surface as JSONException instead of a default
         * value.
         */
        @Test(expected = JSONException::class)
        fun missingParameterThrows() {
                YandexServerParametersParser.parseServerParameters(Bundle())
        }

        @Test(expected = JSONException::class)
        fun badParameterJsonThrows() {
                YandexServerParametersParser.parseServerParameters(Bundle().apply { putString("parameter", "{") })
        }

        @Test
        fun bannerGivesItsOwnViewEvenInsideAContainer() {
                val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
                val banner = BannerAdView(activity)
                // The banner is nested in a container to show that the wrapper returns the banner
                // itself, not its parent.
                activity.setContentView(FrameLayout(activity).apply { addView(banner) })
                assertSame(banner, YandexBannerMediationAd(banner).view)
        }
}
