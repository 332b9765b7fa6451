// Stand-in for the Google Mobile Ads SDK: a reward.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    RewardItem DEFAULT_REWARD = new RewardItem() {
        public int getAmount() { return 1; }
        public String getType() { return "coins"; }
    };

    int getAmount();
    String getType();
}
