/*
 * Gives each url a fixed 32-character hex name, whatever the url's length or characters.
 */
package com.dravavo.image;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class UrlHasher {

    private UrlHasher() {
    }

    /** File name of a url's cached copy: the lower-case hex MD5 of the url. */
    public static String hash(String url) {
        try {
            // UTF-8 encoding makes the name the same on every device.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking keeps each byte in 0–255, so it prints as exactly two hex digits, e.g.
                // byte -1 gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on Java platforms, so this is not expected to occur.
            throw new IllegalStateException(e);
        }
    }
}
