// Stand-in for Fyber's (DT Exchange) InneractiveAdManager: only the log level, remembered for
// reading back.
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdManager {
    private static int logLevel;

    private InneractiveAdManager() {}

    public static void setLogLevel(int logLevel) {
        InneractiveAdManager.logLevel = logLevel;
    }

    public static int getLogLevel() {
        return logLevel;
    }
}
