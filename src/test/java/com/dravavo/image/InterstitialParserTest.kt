/*
 * Robolectric tests for InterstitialParser over hand-built response beans. The helpers make a
 * one-ad response with a fixed request id, ad id and price, and wrap a VAST body in a minimal
 * document. The tests cover HTML markup through the template, VAST resolution to one media file
 * plus tracking data, the error code left after each rejected response, and the optional video
 * extension.
 */
package com.dravavo.image

import com.dravavo.entity.DravaVoItemBean
import com.dravavo.net.lib.AlxResponseBean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InterstitialParserTest {
        /**
         * A fresh parser per case with the application context, so no state from an earlier parse
         * carries over.
         */
        private fun parser() = InterstitialParser().apply { context = RuntimeEnvironment.getApplication() }

        /**
         * The fixed values let the tests find them in the output: the request id and price fill
         * the auction macros.
         */
        private fun response(type: Int, markup: String?) = AlxResponseBean().apply {
                requestId = "req-1"
                adList = listOf(DravaVoItemBean().apply { adType = type; adm = markup; adId = "ad-7"; price = 1.5 })
        }

        private fun vast(body: String) = "<VAST version=\"3.0\"><Ad id=\"v1\">$body</Ad></VAST>"

        @Test
        fun htmlAdIsRenderedThroughTheTemplate() {
                val p = parser()
                // Type 1 is HTML; ${AUCTION_ID} and ${AUCTION_PRICE} are replaced by req-1 and 1.5
                // from the response.
                assertTrue(p.parseResponse(response(1, "<a href='x'>\${AUCTION_ID} \${AUCTION_PRICE}</a>")))
                assertEquals(1, p.uiData.dataType)
                assertEquals("ad-7", p.uiData.adId)
                // The markup must sit inside a body element of the template; the html itself is
                // the assertion message, for reading on failure.
                assertTrue(p.uiData.html, p.uiData.html.contains("<body><a href='x'>req-1 1.5</a></body>"))
        }

        @Test
        fun vastAdIsResolvedToTheMediaFileFittingTheScreen() {
                // Two MP4 files, 1920×1080 and 480×270; the spaces around the small one's URL test
                // trimming.
                val xml = vast("""<InLine><Impression>https://t/imp</Impression><Creatives><Creative><Linear>
                        <Duration>00:00:15</Duration>
                        <TrackingEvents><Tracking event="start">https://t/start</Tracking></TrackingEvents>
                        <VideoClicks><ClickThrough>https://shop</ClickThrough></VideoClicks>
                        <MediaFiles><MediaFile type="video/mp4" width="1920" height="1080">https://v/big.mp4</MediaFile>
                        <MediaFile type="video/mp4" width="480" height="270"> https://v/small.mp4 </MediaFile></MediaFiles>
                        </Linear></Creative></Creatives></InLine>""")
                val p = parser()
                assertTrue(p.parseResponse(response(3, xml)))
                val vast = p.uiData.vastData
                assertEquals(2, p.uiData.dataType)
                // The 480×270 file is picked with its whitespace trimmed, not the first one
                // listed.
                assertEquals("https://v/small.mp4", vast.mediaUrl)
                // The HH:MM:SS duration 00:00:15 is read as 15 seconds.
                assertEquals(15, vast.duration)
                assertEquals("https://shop", vast.clickThrough)
                assertEquals(listOf("https://t/imp"), vast.impressionUrls)
                // Tracking URLs are grouped by their event attribute, each event holding a list.
                assertEquals(mapOf("start" to listOf("https://t/start")), vast.trackingEvents)
        }

        @Test
        fun badResponsesAnswerFalseWithTheirCode() {
                val noMedia = vast("<InLine><Creatives><Creative><Linear><MediaFiles>" +
                        "<MediaFile type=\"image/png\">https://i.png</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine>")
                // Expected codes: 1102 for no response, no ads or empty markup, 1104 for type 2
                // markup, 1106 for broken or non-VAST XML, 303 for a wrapper ad, and 403 when the
                // only media file is an image.
                val cases = listOf(
                        null to 1102,
                        AlxResponseBean().apply { adList = emptyList<Any>() } to 1102,
                        response(1, "") to 1102,
                        response(2, "<div/>") to 1104,
                        response(3, "<VAST><Ad>") to 1106,
                        response(3, "<html/>") to 1106,
                        response(3, vast("<Wrapper><VASTAdTagURI>https://w</VASTAdTagURI></Wrapper>")) to 303,
                        response(3, noMedia) to 403
                )
                // Each case gets a new parser, so errorCode reflects only that response.
                for ((r, code) in cases) {
                        val p = parser()
                        assertFalse(p.parseResponse(r))
                        assertEquals(code, p.errorCode)
                }
        }

        @Test
        fun videoExtIsReadOnlyWhenPresent() {
                val item = DravaVoItemBean()
                // Without a video_ext key the field stays null.
                parser().parseVideoExt(item, JSONObject("{}"))
                assertNull(item.videoExt)
                // mute and skipafter are read from the nested object, skipafter into skipAfter.
                parser().parseVideoExt(item, JSONObject("""{"video_ext":{"mute":true,"skipafter":5}}"""))
                assertTrue(item.videoExt.mute)
                assertEquals(5, item.videoExt.skipAfter)
        }
}
