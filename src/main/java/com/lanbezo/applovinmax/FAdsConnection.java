/*
 * Keeps the connection type in a volatile static string, read from ConnectivityManager's active
 * network. getConnectionType reads again when asked to or when nothing is cached, and reset clears
 * the cache.
 */
package com.lanbezo.applovinmax;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * The current connection type ("wifi", "cellular", "ethernet", "none"), cached until refreshed or
 * reset.
 */
public final class FAdsConnection {
    private static volatile String connectionType;

    private FAdsConnection() {}

    public static String getConnectionType(Context context, boolean refresh) {
        if (refresh || connectionType == null) {
            connectionType = read(context);
        }
        return connectionType;
    }

    public static boolean isConnected() {
        // An empty cache counts as connected; only the cached "none" gives false.
        return connectionType == null || !"none".equals(connectionType);
    }

    public static void reset() {
        connectionType = null;
    }

    private static String read(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network gives null capabilities and "none". Wi-Fi is checked before
            // cellular, other transports give "other", and any exception gives "unknown".
            NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (caps == null) {
                return "none";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cellular";
            }
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
        } catch (Exception e) {
            return "unknown";
        }
    }
}
