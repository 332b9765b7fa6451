package io.bidmachine.rewarded;

import io.bidmachine.AdRequest;
import io.bidmachine.AdsType;

/** Stand-in for the BidMachine SDK's rewarded ad request. */
public class RewardedRequest extends AdRequest {
  public RewardedRequest(String placementId) {
    super(AdsType.Rewarded, placementId);
  }
}
