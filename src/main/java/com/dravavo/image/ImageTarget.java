package com.dravavo.image;

import android.graphics.drawable.Drawable;

/**
 * Receives the request, placeholders and result of an image load.
 *
 * @param <R> The type of resource that will be loaded.
 */
public interface ImageTarget<R> {

    ImageRequest getRequest();

    void setRequest(ImageRequest request);

    void onResourceReady(R resource);

    void onLoadFailed(Drawable errorDrawable);

    void onLoadStarted(Drawable placeholder);

    void onLoadCleared(Drawable placeholder);

    /**
     * The size arrives through the callback, not a return value; removeSizeCallback withdraws a
     * pending callback.
     */
    void getSize(SizeCallback cb);

    void removeSizeCallback(SizeCallback cb);

}
