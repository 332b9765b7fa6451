// Stand-in for the Fyber (DT Exchange) SDK (logs what it is given): log level, GDPR consent and US privacy string.
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdManager {
    private InneractiveAdManager() {}

    public static void setLogLevel(int level) {
        android.util.Log.d("InneractiveAdManager", "setLogLevel " + String.valueOf(level));
    }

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
