// Stand-in for PubMatic's OpenWrap SDK: app info, location access and log level.
package com.pubmatic.sdk.common;

import com.pubmatic.sdk.common.models.POBApplicationInfo;

public final class OpenWrapSDK {
    public enum LogLevel { All, Off }

    private OpenWrapSDK() {}

    public static void setApplicationInfo(POBApplicationInfo info) {}

    public static void allowLocationAccess(boolean allow) {}

    public static void setLogLevel(LogLevel level) {}
}
