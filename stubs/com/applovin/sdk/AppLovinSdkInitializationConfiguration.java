// Stand-in for the AppLovin SDK init configuration: the SDK key and the ad units to pre-cache.
package com.applovin.sdk;

import java.util.List;

public final class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final List<String> adUnitIds;

    private AppLovinSdkInitializationConfiguration(String sdkKey, List<String> adUnitIds) {
        this.sdkKey = sdkKey;
        this.adUnitIds = adUnitIds;
    }

    /**
     * This stub's builder takes only the SDK key, while the AppLovin SDK's builder also takes a
     * Context.
     */
    public static Builder builder(String sdkKey) {
        return new Builder(sdkKey);
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public List<String> getAdUnitIds() {
        return adUnitIds;
    }

    public static final class Builder {
        private final String sdkKey;
        private List<String> adUnitIds;

        Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setAdUnitIds(List<String> adUnitIds) {
            this.adUnitIds = adUnitIds;
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(sdkKey, adUnitIds);
        }
    }
}
