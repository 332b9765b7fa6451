package io.bidmachine;

/** Stand-in for the BidMachine SDK's ad formats. */
public enum AdsType {
  Banner,
  Interstitial,
  Native,
  Rewarded
}
