/*
 * Exercises the image cache and the interstitial parser under Robolectric, printing results
 * instead of asserting them. A temporary PNG and a PNG stored at the cache path derived from an
 * https URL are loaded through one DrawableCache instance. The local source is loaded twice, and
 * each load prints the memory size, the hit count and an identity hash, so the repeat can be
 * compared with the first load. Each of an HTML-style and a VAST ad response then goes through its
 * own InterstitialParser, whose uiData is read only after the main looper has been drained. A last
 * parse of an empty response shows the error fields.
 */
package example

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import com.dravavo.entity.DravaVoItemBean
import com.dravavo.glittle.request.BaseRequestOptions
import com.dravavo.image.CachePaths
import com.dravavo.image.DrawableCache
import com.dravavo.image.InterstitialParser
import com.dravavo.image.UrlHasher
import com.dravavo.net.lib.AlxResponseBean
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Loads two images (one twice) through the image cache and parses an HTML and a VAST interstitial
 * response, printing the results.
 * Run: mvn -q test -Dtest=ImageExample
 */
@RunWith(RobolectricTestRunner::class)
class ImageExample {
        @Test
        fun run() {
                // The activity is used only as the parser's context further down; setup() takes it
                // through create, start and resume first.
                val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
                println("activity: ${activity.javaClass.simpleName} created")

                // A local image file, and the downloaded copy of an https image in the image cache folder.
                val local = File.createTempFile("icon", ".png").apply { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", this) }
                val url = "https://cdn.example.com/creative/banner.png"
                // The 320x50 PNG is stored under the name UrlHasher.hash gives for the URL, inside
                // CachePaths.imageCacheDir, so a file is waiting where the cache derives its
                // location for that URL.
                val cached = File(CachePaths.imageCacheDir, UrlHasher.hash(url))
                // ImageIO.write cannot create missing folders, so the cache folder must exist
                // before the write below.
                cached.parentFile.mkdirs()
                ImageIO.write(BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB), "png", cached)

                val cache = DrawableCache.getInstance()
                val options = BaseRequestOptions()
                // The local path is listed twice so the third load can be compared with the first:
                // a matching identity hash and a higher hit count would show that the same
                // drawable was served again.
                for (source in listOf(local.path, url, local.path)) {
                        val d = cache.loadDrawable(source, options)
                        // A drawable that is null or not a BitmapDrawable leaves bmp null, and the
                        // templates then print null rather than throwing.
                        val bmp = (d as? BitmapDrawable)?.bitmap
                        println("load $source -> ${d?.javaClass?.simpleName} ${bmp?.width}x${bmp?.height} @${System.identityHashCode(d)}" +
                                " (memory: ${cache.memoryCache.size()} bytes, hits ${cache.memoryCache.hitCount()})")
                }

                val vastXml = """<VAST version="3.0"><Ad id="vast-42"><InLine>
                        <Impression>https://track.example.com/imp</Impression><Creatives><Creative><Linear>
                        <Duration>00:00:30</Duration>
                        <TrackingEvents><Tracking event="start">https://track.example.com/start</Tracking>
                        <Tracking event="complete">https://track.example.com/complete</Tracking></TrackingEvents>
                        <VideoClicks><ClickThrough>https://shop.example.com</ClickThrough></VideoClicks>
                        <MediaFiles><MediaFile type="video/mp4" width="1920" height="1080">https://video.example.com/hd.mp4</MediaFile>
                        <MediaFile type="video/mp4" width="640" height="360">https://video.example.com/sd.mp4</MediaFile></MediaFiles>
                        </Linear></Creative></Creatives></InLine></Ad></VAST>"""
                // Each pair joins an adType number to its markup: 1 to an img tag, 3 to the VAST
                // document; the escaped dollar keeps Kotlin from interpolating, so the literal
                // AUCTION_PRICE macro text reaches the parser.
                val ads = listOf(1 to "<img src='https://cdn.example.com/creative/banner.png' data-price='\${AUCTION_PRICE}'>", 3 to vastXml)
                for ((type, markup) in ads) {
                        val response = AlxResponseBean().apply {
                                requestId = "req-$type"
                                adList = listOf(DravaVoItemBean().apply { adType = type; adm = markup; adId = "ad-$type"; price = 2.25 })
                        }
                        // A new parser for every response, given the activity as context; the
                        // empty-response parser below gets no context.
                        val parser = InterstitialParser().apply { context = activity }
                        val ok = parser.parseResponse(response)
                        // Runs anything queued on the main thread before uiData is read, so
                        // results posted there are included.
                        shadowOf(Looper.getMainLooper()).idle()
                        val ui = parser.uiData
                        println("parse adType $type -> $ok, dataType ${ui.dataType}, requestId ${ui.requestId}, adId ${ui.adId}")
                        ui.html?.let { println("  html: $it") }
                        ui.vastData?.let {
                                println("  vast: ad ${it.adId}, media ${it.mediaUrl} (${it.mediaType} ${it.width}x${it.height}, ${it.duration}s)," +
                                        " click ${it.clickThrough}, impressions ${it.impressionUrls}, tracking ${it.trackingEvents}")
                        }
                }
                // A fresh parser gets an AlxResponseBean with no fields set; the printout pairs
                // the boolean result with errorCode and errorMsg.
                val bad = InterstitialParser()
                println("parse empty response -> ${bad.parseResponse(AlxResponseBean())}, ${bad.errorCode} ${bad.errorMsg}")
        }
}
