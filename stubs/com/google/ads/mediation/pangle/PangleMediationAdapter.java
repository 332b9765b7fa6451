// Stand-in for the Pangle mediation adapter: GDPR and personalized-ads consent.
package com.google.ads.mediation.pangle;

public final class PangleMediationAdapter {
    private PangleMediationAdapter() {}

    /**
     * Both setters only log; the real adapter applies the values.
     */
    public static void setGDPRConsent(int consent) {
        android.util.Log.d("PangleMediationAdapter", "setGDPRConsent " + String.valueOf(consent));
    }

    public static void setPAConsent(int consent) {
        android.util.Log.d("PangleMediationAdapter", "setPAConsent " + String.valueOf(consent));
    }
}
