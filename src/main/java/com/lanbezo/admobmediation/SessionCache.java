/*
 * A single process-wide instance, created when the class loads and reached through getInstance;
 * the concurrent map lets clear run from any thread without extra locking.
 */
package com.lanbezo.admobmediation;

import java.util.concurrent.ConcurrentHashMap;

/** Values kept for one ads session; onDestroyAd clears them. */
public final class SessionCache {
    private static final SessionCache INSTANCE = new SessionCache();
    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public static SessionCache getInstance() {
        return INSTANCE;
    }

    public void clear() {
        values.clear();
    }
}
