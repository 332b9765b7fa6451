// Stand-in for InMobi's privacy compliance: the CCPA do-not-sell flag.
package com.inmobi.compliance;

public final class InMobiPrivacyCompliance {
    private InMobiPrivacyCompliance() {}

    /**
     * This stub only logs the flag and stores nothing.
     */
    public static void setDoNotSell(boolean doNotSell) {
        android.util.Log.d("InMobiPrivacyCompliance", "setDoNotSell " + String.valueOf(doNotSell));
    }
}
