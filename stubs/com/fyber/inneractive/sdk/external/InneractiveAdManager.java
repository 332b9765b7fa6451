// Stand-in for the Fyber (DT Exchange) SDK: log level (remembered for reading back), GDPR consent
// and US privacy string.
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdManager {
    private static int logLevel;

    private InneractiveAdManager() {}

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setGdprConsent(boolean consent) {}

    public static void clearGdprConsentData() {}

    public static void setUSPrivacyString(String value) {}
}
