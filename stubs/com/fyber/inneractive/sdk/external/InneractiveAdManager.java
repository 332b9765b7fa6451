// Stand-in for the Fyber (DT Exchange) SDK (logs what it is given, and keeps the log level for
// reading back): log level, GDPR consent and US privacy string.
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdManager {
    private static int logLevel;

    private InneractiveAdManager() {}

    public static void setLogLevel(int level) {
        logLevel = level;
        android.util.Log.d("InneractiveAdManager", "setLogLevel " + String.valueOf(level));
    }

    public static int getLogLevel() {
        return logLevel;
    }

    /**
     * The consent calls only log; the real SDK applies them to its ad requests.
     */
    public static void setGdprConsent(boolean consent) {
        android.util.Log.d("InneractiveAdManager", "setGdprConsent " + String.valueOf(consent));
    }

    public static void clearGdprConsentData() {
        android.util.Log.d("InneractiveAdManager", "clearGdprConsentData " + "");
    }

    public static void setUSPrivacyString(String value) {
        android.util.Log.d("InneractiveAdManager", "setUSPrivacyString " + String.valueOf(value));
    }
}
