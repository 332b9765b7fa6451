// Stand-in for the InMobi SDK: only the log level, remembered for reading back.
package com.inmobi.sdk;

public final class InMobiSdk {
    public enum LogLevel { NONE, ERROR, DEBUG }

    private static LogLevel logLevel = LogLevel.NONE;

    private InMobiSdk() {}

    public static void setLogLevel(LogLevel logLevel) {
        InMobiSdk.logLevel = logLevel;
    }

    public static LogLevel getLogLevel() {
        return logLevel;
    }
}
