// Stand-in for the reward an AppLovin MAX rewarded ad grants.
package com.applovin.mediation;

public interface MaxReward {
    String getLabel();
    int getAmount();
}
