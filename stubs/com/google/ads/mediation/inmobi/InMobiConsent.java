// Stand-in for the InMobi mediation adapter's consent holder.
package com.google.ads.mediation.inmobi;

import org.json.JSONObject;

public final class InMobiConsent {
    private InMobiConsent() {}

    /**
     * Only logs; the real holder keeps the consent.
     */
    public static void updateGDPRConsent(JSONObject consent) {
        android.util.Log.d("InMobiConsent", "updateGDPRConsent " + String.valueOf(consent));
    }
}
