package com.dravavo.image;

/** The image load an ImageTarget is bound to. */
public interface ImageRequest {
}
