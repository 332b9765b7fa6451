package com.dravavo.glittle.request;

/**
 * Options of one image load. Loads with the same options object share memory-cache entries
 * (see ImageCacheKey).
 */
public class BaseRequestOptions {
}
