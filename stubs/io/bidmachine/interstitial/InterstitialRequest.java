package io.bidmachine.interstitial;

import io.bidmachine.AdRequest;
import io.bidmachine.AdsType;

/** Stand-in for the BidMachine SDK's interstitial ad request. */
public class InterstitialRequest extends AdRequest {
  public InterstitialRequest(String placementId) {
    super(AdsType.Interstitial, placementId);
  }
}
