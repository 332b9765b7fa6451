/*
 * Classifies the active network by its transport and caches the name in a static field, with every
 * method locking on the class. getConnectionName refreshes on first use or on request,
 * updateConnectionName always reads afresh, and isConnected reads only the cache. The
 * ConnectivityManager is fetched once from the application context and kept until
 * clearConnectivityManager drops it.
 */
package com.lanbezo.admobmediation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.annotation.Nullable;

/**
 * Connection type for events ("wifi", "cellular", "ethernet", "none", "unknown") and the
 * online check. The name is cached; updateConnectionName refreshes it.
 */
public final class FAdsConnectivity {
    @Nullable
    private static ConnectivityManager connectivityManager;
    @Nullable
    private static String connectionName;

    private FAdsConnectivity() {
    }

    public static synchronized String getConnectionName(Context context, boolean refresh) {
        if (refresh || connectionName == null) {
            updateConnectionName(context);
        }
        return connectionName == null ? FAdsUtils.unknownValue : connectionName;
    }

    public static synchronized void updateConnectionName(Context context) {
        try {
            ConnectivityManager cm = manager(context);
            // With no manager the caps are null, which is stored as "none".
            NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) {
                connectionName = "none";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                connectionName = "wifi";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                connectionName = "cellular";
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                connectionName = "ethernet";
            } else {
                connectionName = FAdsUtils.unknownValue;
            }
        } catch (Exception e) {
            connectionName = FAdsUtils.unknownValue;
        }
    }

    /** Online unless the last known connection is "none". */
    public static synchronized boolean isConnected() {
        // Before any update the cache is null, which is not "none", so this reports online; an
        // unknown connection also counts as online.
        return !"none".equals(connectionName);
    }

    public static synchronized void clearConnectivityManager() {
        connectivityManager = null;
    }

    @Nullable
    private static ConnectivityManager manager(Context context) {
        if (connectivityManager == null && context != null) {
            // Using the application context keeps the static field from holding an activity.
            connectivityManager = (ConnectivityManager) context.getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }
}
