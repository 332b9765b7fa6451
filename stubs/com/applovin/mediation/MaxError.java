// Stand-in for an AppLovin MAX load or display error.
package com.applovin.mediation;

public interface MaxError {
    int getCode();
    String getMessage();
    MaxAdWaterfallInfo getWaterfall();
    long getRequestLatencyMillis();
}
