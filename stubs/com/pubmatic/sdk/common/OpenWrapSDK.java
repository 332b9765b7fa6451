// Stand-in for PubMatic's OpenWrap SDK (logs what it is given): app info, location access and log level.
package com.pubmatic.sdk.common;

import com.pubmatic.sdk.common.models.POBApplicationInfo;

public final class OpenWrapSDK {
    /**
     * This stub has only All and Off; the SDK's enum also has finer levels between them.
     */
    public enum LogLevel { All, Off }

    private OpenWrapSDK() {}

    public static void setApplicationInfo(POBApplicationInfo info) {
        android.util.Log.d("OpenWrapSDK", "setApplicationInfo " + String.valueOf(info));
    }

    public static void allowLocationAccess(boolean allow) {
        android.util.Log.d("OpenWrapSDK", "allowLocationAccess " + String.valueOf(allow));
    }

    public static void setLogLevel(LogLevel level) {
        android.util.Log.d("OpenWrapSDK", "setLogLevel " + String.valueOf(level));
    }
}
