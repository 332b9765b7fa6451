// Stand-in for the InMobi SDK (logs what it is given, and keeps the log level for reading back):
// the GDPR consent key and the log level.
package com.inmobi.sdk;

public final class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    public enum LogLevel { NONE, ERROR, DEBUG }

    private static LogLevel logLevel = LogLevel.NONE;

    private InMobiSdk() {}

    /**
     * This stub only stores and logs the level, with no effect on any other logging.
     */
    public static void setLogLevel(LogLevel level) {
        logLevel = level;
        android.util.Log.d("InMobiSdk", "setLogLevel " + String.valueOf(level));
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }
}
