// Stand-in for the AppLovin MAX waterfall info of a load: its name, test name and responses.
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {
    String getName();
    String getTestName();
    List<MaxNetworkResponseInfo> getNetworkResponses();
    long getLatencyMillis();
}
