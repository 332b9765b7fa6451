// Stand-in for the Google Mobile Ads SDK: the adapter that served an ad.
package com.google.android.gms.ads;

/**
 * This stub has only these five getters; the Google Mobile Ads SDK class also reports the adapter
 * class name and the adapter's error.
 */
public final class AdapterResponseInfo {
    private final String adSourceName;
    private final String adSourceId;
    private final String adSourceInstanceName;
    private final String adSourceInstanceId;
    private final long latencyMillis;

    public AdapterResponseInfo(String adSourceName, String adSourceId, String adSourceInstanceName, String adSourceInstanceId, long latencyMillis) {
        this.adSourceName = adSourceName;
        this.adSourceId = adSourceId;
        this.adSourceInstanceName = adSourceInstanceName;
        this.adSourceInstanceId = adSourceInstanceId;
        this.latencyMillis = latencyMillis;
    }

    public String getAdSourceName() { return adSourceName; }
    public String getAdSourceId() { return adSourceId; }
    public String getAdSourceInstanceName() { return adSourceInstanceName; }
    public String getAdSourceInstanceId() { return adSourceInstanceId; }
    public long getLatencyMillis() { return latencyMillis; }
}
