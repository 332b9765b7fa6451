// Stand-in for an AppLovin MAX loaded ad: only the getters this project calls.
package com.applovin.mediation;

import com.applovin.sdk.AppLovinSdkUtils;

public interface MaxAd {
    MaxAdFormat getFormat();
    AppLovinSdkUtils.Size getSize();
    String getAdUnitId();
    String getNetworkName();
    String getNetworkPlacement();
    String getCreativeId();
    String getAdReviewCreativeId();
    String getDspId();
    String getDspName();
    double getRevenue();
    String getRevenuePrecision();
    MaxAdWaterfallInfo getWaterfall();
    long getRequestLatencyMillis();
}
