/*
 * Weights bitmaps by getAllocationByteCount, the full allocated buffer, which can exceed the pixel
 * bytes of a reused bitmap.
 */
package com.dravavo.image;

import android.graphics.Bitmap;

public final class BitmapSizer {

    private BitmapSizer() {
    }

    /** Bytes a bitmap holds, the weight of a memory-cache entry. */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }
}
