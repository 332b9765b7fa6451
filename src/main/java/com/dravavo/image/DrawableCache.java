/*
 * Turns a URL plus request options into a Drawable. It first looks in an in-memory LRU cache keyed
 * by URL and options. On a miss it decodes from a file: URLs starting with "http" map to a hashed
 * name under the image cache directory, and anything else is used as a local path. Decoded
 * BitmapDrawables are put back into the cache. Every read and write of the cache locks on the
 * cache object itself.
 */
package com.dravavo.image;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;

import com.dravavo.glittle.cache.ImageCacheKey;
import com.dravavo.glittle.request.BaseRequestOptions;

import java.io.File;

public class DrawableCache {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public volatile static DrawableCache instance;
    public LruCache<ImageCacheKey, Drawable> memoryCache;



    public static DrawableCache getInstance() {
        // The unsynchronized first check skips locking once the instance exists, and the second
        // check inside the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (DrawableCache.class) {
                if (instance == null) {
                    instance = new DrawableCache();
                }
            }
        }
        return instance;
    }

    public Drawable loadDrawable(String url, BaseRequestOptions options) {
        if (TextUtils.isEmpty(url) || options == null) {
            return null;
        }
        //目前默认优先从内存获取
        Drawable drawable = lookupMemory(url, options);
        if (drawable == null) {
            drawable = loadFromDecoder(url, options);
        }
        return drawable;
    }

    public final File getFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File imageFile = null;
        try {
            if (url.toLowerCase().startsWith("http")) {
                imageFile = new File(CachePaths.imageCacheDir, UrlHasher.hash(url));
            } else {
                imageFile = new File(url);
            }
        } catch (Exception e) {
            // If hashing or File construction throws, the trace is printed and null is returned.
            e.printStackTrace();
        }
        return imageFile;
    }

    public final Drawable getCached(ImageCacheKey key) {
        if (key == null) {
            return null;
        }
        if (memoryCache != null) {
            // LruCache.get reorders entries, so reads take the same lock as putMemory.
            synchronized (memoryCache) {
                return memoryCache.get(key);
            }
        }
        return null;

    }

    public final void putMemory(ImageCacheKey key, Drawable drawable) {
        if (key == null || drawable == null) {
            return;
        }
        if (memoryCache != null) {
            synchronized (memoryCache) {
                memoryCache.put(key, drawable);
            }
        }
    }


    public Drawable loadFromDecoder(String url, BaseRequestOptions options) {
        if (TextUtils.isEmpty(url) || options == null) {
            return null;
        }
        Drawable resultDrawable = null;
        try {
            File file = getFile(url);
            resultDrawable = DrawableDecoder.decode(file, options);
            // Only BitmapDrawable results are cached; any other Drawable type is returned but
            // decoded again on every call.
            if (resultDrawable != null && resultDrawable instanceof BitmapDrawable) {
                //放入到内存中
                putMemory(ImageCacheKey.create(url, options), resultDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultDrawable;
    }

    public final Drawable lookupMemory(String url, BaseRequestOptions options) {
        if (TextUtils.isEmpty(url) || options == null) {
            return null;
        }
        Drawable cached = null;
        try {
            ImageCacheKey key = ImageCacheKey.create(url, options);
            cached = getCached(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cached;
    }

    public DrawableCache() {
        // The budget is one eighth of the maximum heap in bytes, so a 512 MB heap gives 67108864.
        int MAX_SIZE = (int) (Runtime.getRuntime().maxMemory() / 8);
        memoryCache = new LruCache<ImageCacheKey, Drawable>(MAX_SIZE) {
            @Override
            public int sizeOf(ImageCacheKey key, Drawable value) {
                if (value instanceof BitmapDrawable) {
                    // Bitmap entries count against the budget by BitmapSizer's size of their
                    // bitmap. Any other entry falls back to LruCache's default of 1.
                    return BitmapSizer.getBitmapSize(((BitmapDrawable) value).getBitmap());
                }
                return super.sizeOf(key, value);
            }
        };
    }

}
