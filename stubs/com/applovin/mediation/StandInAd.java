// Stand-in only (no such class in the AppLovin MAX SDK): the ad, waterfall and error values the
// other stand-ins answer with. Every ad comes from network "AppLovin" with revenue 0.001; an ad
// unit id containing "no_fill" is documented to fail with code 204 "No Fill", and a fullscreen ad
// unit id containing "no_show" to load but fail to display with code -23.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Collections;
import java.util.List;

public final class StandInAd implements MaxAd, MaxAdWaterfallInfo, MaxNetworkResponseInfo, MaxMediatedNetworkInfo {
    /**
     * Every ad reports this same revenue, while real MAX ads report a per-impression amount.
     */
    public static final double REVENUE = 0.001;
    private final String adUnitId;
    private final MaxAdFormat format;
    private final AppLovinSdkUtils.Size size;

    public StandInAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.size = format.getSize();
    }

    public static boolean isNoFill(String adUnitId) {
        return adUnitId != null && adUnitId.contains("no_fill");
    }

    public static boolean isNoShow(String adUnitId) {
        return adUnitId != null && adUnitId.contains("no_show");
    }

    public static MaxError noShow(String adUnitId) {
        return error(adUnitId, -23, "Fullscreen ad failed to display");
    }

    public static MaxError noFill(String adUnitId) {
        return error(adUnitId, 204, "No Fill");
    }

    private static MaxError error(String adUnitId, int code, String message) {
        return new MaxError() {
            public int getCode() { return code; }
            public String getMessage() { return message; }
            // The error's waterfall is always built as a banner, whatever format failed.
            public MaxAdWaterfallInfo getWaterfall() { return new StandInAd(adUnitId, MaxAdFormat.BANNER); }
            public long getRequestLatencyMillis() { return 10L; }
            public String toString() { return "MaxError{code=" + code + ", message=" + message + "}"; }
        };
    }

    public MaxAdFormat getFormat() { return format; }
    public AppLovinSdkUtils.Size getSize() { return size; }
    public String getAdUnitId() { return adUnitId; }
    public String getNetworkName() { return "AppLovin"; }
    public String getNetworkPlacement() { return adUnitId; }
    public String getCreativeId() { return "creative-1"; }
    public String getAdReviewCreativeId() { return null; }
    public String getDspId() { return null; }
    public String getDspName() { return null; }
    public double getRevenue() { return REVENUE; }
    public String getRevenuePrecision() { return "exact"; }
    public MaxAdWaterfallInfo getWaterfall() { return this; }
    public long getRequestLatencyMillis() { return 10L; }
    public String getName() { return "Default Waterfall"; }
    public String getTestName() { return "Control"; }
    /**
     * A waterfall of exactly one network, this same object, whereas a real waterfall lists each
     * network tried.
     */
    public List<MaxNetworkResponseInfo> getNetworkResponses() { return Collections.singletonList(this); }
    public long getLatencyMillis() { return 10L; }
    public AdLoadState getAdLoadState() { return isNoFill(adUnitId) ? AdLoadState.FAILED_TO_LOAD : AdLoadState.AD_LOADED; }
    public MaxMediatedNetworkInfo getMediatedNetwork() { return this; }
    public boolean isBidding() { return true; }
    public String getAdapterClassName() { return "com.applovin.mediation.adapters.AppLovinMediationAdapter"; }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", format=" + format + ", network=AppLovin, revenue=" + REVENUE + "}";
    }
}
