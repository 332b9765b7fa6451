/*
 * Robolectric tests for DrawableCache: decoding a local file, reading an http image from the disk
 * cache under its hashed name, keying entries by request options, and sizing the memory cache.
 * Test images are blank PNGs written with javax.imageio, so their dimensions are known.
 */
package com.dravavo.image

import android.graphics.drawable.BitmapDrawable
import com.dravavo.glittle.request.BaseRequestOptions
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawableCacheTest {
        /**
         * Creates any missing parent directories, writes a transparent w×h PNG and returns the
         * same file.
         */
        private fun png(file: File, w: Int, h: Int): File {
                file.parentFile.mkdirs()
                ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", file)
                return file
        }

        @Test
        fun decodesFileThenAnswersFromMemory() {
                val path = png(File.createTempFile("img", ".png"), 4, 3).path
                val options = BaseRequestOptions()
                val first = DrawableCache.getInstance().loadDrawable(path, options) as BitmapDrawable
                assertEquals(4, first.bitmap.width)
                assertEquals(3, first.bitmap.height)
                // A second load with the same path and options object returns the very same
                // instance, so it came from memory.
                assertSame(first, DrawableCache.getInstance().loadDrawable(path, options))
        }

        @Test
        fun httpUrlReadsItsCachedFileAndOptionsKeyTheCache() {
                val url = "https://cdn.example.com/banner.png"
                // The file is placed where the cache looks for that URL's hash, so the load needs
                // no network.
                png(File(CachePaths.imageCacheDir, UrlHasher.hash(url)), 5, 2)
                val cache = DrawableCache()
                val a = cache.loadDrawable(url, BaseRequestOptions()) as BitmapDrawable
                assertEquals(5, a.bitmap.width)
                // A new options object misses the first entry, so the options take part in the
                // cache key.
                assertNotSame(a, cache.loadDrawable(url, BaseRequestOptions()))
                // A missing file yields null.
                assertNull(cache.loadDrawable("/no/such/file.png", BaseRequestOptions()))
                // Two puts for three loads: the null result was not stored.
                assertEquals(2, cache.memoryCache.putCount())
        }

        @Test
        fun memoryCacheTakesAnEighthOfTheHeap() {
                // The limit is an eighth of the maximum heap in bytes, compared after conversion
                // to Int.
                assertEquals((Runtime.getRuntime().maxMemory() / 8).toInt(), DrawableCache().memoryCache.maxSize())
        }
}
