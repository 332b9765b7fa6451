/*
 * Passes an app-fetched BidMachine request to the adapter side. It parks the request in a static
 * map under a random UUID and sends only that key in the AdMob network extras. appendRequest runs
 * before the AdMob load, and takeRequest later removes the entry, so each request is handed over
 * once.
 */
package com.google.ads.mediation.bidmachine;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Carries a BidMachine request, fetched by the app, inside an AdMob request to the adapter side.
 * A Bundle cannot hold the request itself, so the extras hold a key under which it is kept here
 * until the adapter side takes it.
 */
public final class BidMachineUtils {
    static final String REQUEST_KEY = "bidmachine_request_key";

    /**
     * The map is shared by all threads, so every access locks on the map itself.
     */
    private static final Map<String, io.bidmachine.AdRequest> requests = new HashMap<>();

    private BidMachineUtils() {}

    /** Puts {@code request} into the BidMachine network extras of {@code builder}. */
    public static void appendRequest(AdRequest.Builder builder, io.bidmachine.AdRequest request) {
        // A fresh key is made per call, so appending one request twice yields two separate
        // entries.
        String key = UUID.randomUUID().toString();
        synchronized (requests) {
            requests.put(key, request);
        }
        Bundle extras = new Bundle();
        extras.putString(REQUEST_KEY, key);
        builder.addNetworkExtrasBundle(BidMachineUtils.class, extras);
    }

    /**
     * Takes the request appended to the AdMob request whose BidMachine network extras are
     * {@code extras}; null when none was (or it was taken already).
     */
    public static io.bidmachine.AdRequest takeRequest(Bundle extras) {
        // Null extras and extras without the key both give null.
        String key = extras != null ? extras.getString(REQUEST_KEY) : null;
        if (key == null) return null;
        synchronized (requests) {
            // remove returns the entry and drops it at once, so a repeat take with the same extras
            // gets null.
            return requests.remove(key);
        }
    }
}
