// Stand-in for the AppLovin MAX description of a mediated network.
package com.applovin.mediation;

public interface MaxMediatedNetworkInfo {
    String getName();
    String getAdapterClassName();
}
