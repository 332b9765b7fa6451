/*
 * Holds the image cache folder, computed once at class load; the field is public and not final, so
 * it can be reassigned.
 */
package com.dravavo.image;

import java.io.File;

public final class CachePaths {
    /**
     * Folder of downloaded images, one file per url named by UrlHasher. Android points
     * java.io.tmpdir at the app's cache folder.
     */
    public static String imageCacheDir =
            new File(System.getProperty("java.io.tmpdir"), "image_cache").getPath();

    private CachePaths() {
    }
}
