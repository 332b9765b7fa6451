/*
 * A single-method interface, so a Java lambda can serve as the callback.
 */
package com.dravavo.image;

/** Receives the size an ImageTarget wants its image in. */
public interface SizeCallback {

    void onSizeReady(int width, int height);
}
