/*
 * Pairs a url with its load options, so one url loaded with different options gets separate
 * memory-cache entries.
 */
package com.dravavo.glittle.cache;

import com.dravavo.glittle.request.BaseRequestOptions;

/**
 * Memory-cache key of a loaded image: the url together with the options it was loaded with.
 */
public final class ImageCacheKey {
    private final String url;
    private final BaseRequestOptions options;

    private ImageCacheKey(String url, BaseRequestOptions options) {
        this.url = url;
        this.options = options;
    }

    public static ImageCacheKey create(String url, BaseRequestOptions options) {
        return new ImageCacheKey(url, options);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageCacheKey)) {
            return false;
        }
        ImageCacheKey other = (ImageCacheKey) o;
        // Both fields must be non-null. BaseRequestOptions as shown does not override equals, so
        // options match only when they are the same object: two new BaseRequestOptions() for one
        // url give two different keys.
        return url.equals(other.url) && options.equals(other.options);
    }

    @Override
    public int hashCode() {
        // Combines exactly the two fields that equals compares, so equal keys always hash alike.
        return 31 * url.hashCode() + options.hashCode();
    }
}
