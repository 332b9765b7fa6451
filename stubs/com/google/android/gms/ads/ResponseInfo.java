// Stand-in for the Google Mobile Ads SDK: the response behind a loaded ad. Every ad in this stand-in is served by the AdMob adapter.
package com.google.android.gms.ads;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public final class ResponseInfo {
    private final String responseId;
    @Nullable private final AdapterResponseInfo loaded;

    public ResponseInfo(String responseId, @Nullable AdapterResponseInfo loaded) {
        this.responseId = responseId;
        this.loaded = loaded;
    }

    static ResponseInfo forAdUnit(String adUnitId) {
        return new ResponseInfo("response-" + adUnitId, new AdapterResponseInfo("AdMob Network", "5450213213286189855", "AdMob (default)", "AdMob-default", 120L));
    }

    @Nullable public String getResponseId() { return responseId; }
    /**
     * This stub returns the AdMob adapter class whenever any adapter loaded, ignoring that
     * adapter's data; the SDK reports the class of the adapter that actually loaded.
     */
    @Nullable public String getMediationAdapterClassName() { return loaded == null ? null : "com.google.ads.mediation.admob.AdMobAdapter"; }
    @Nullable public AdapterResponseInfo getLoadedAdapterResponseInfo() { return loaded; }
    public List<AdapterResponseInfo> getAdapterResponses() { return loaded == null ? Collections.emptyList() : Collections.singletonList(loaded); }
}
