// Stand-in for the Fyber (DT Exchange) SDK: log level, GDPR consent and US privacy string.
package com.fyber.inneractive.sdk.external;

public final class InneractiveAdManager {
    private InneractiveAdManager() {}

    public static void setLogLevel(int level) {}

    public static void setGdprConsent(boolean consent) {}

    public static void clearGdprConsentData() {}

    public static void setUSPrivacyString(String value) {}
}
