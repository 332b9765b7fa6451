/*
 * Turns a cached image file into a Drawable, or into null when there is nothing decodable.
 */
package com.dravavo.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dravavo.glittle.request.BaseRequestOptions;

import java.io.File;

public final class DrawableDecoder {

    private DrawableDecoder() {
    }

    /** Decodes an image file; null when the file is missing or is not an image. */
    public static Drawable decode(File file, BaseRequestOptions options) {
        if (file == null || !file.isFile()) {
            return null;
        }
        // decodeFile returns null instead of throwing for content it cannot decode, and it decodes
        // at full size.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        // Resources.getSystem() ties density to the system display metrics, not to the app's own
        // resources.
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }
}
