package io.bidmachine.banner;

import io.bidmachine.AdRequest;
import io.bidmachine.AdsType;

/** Stand-in for the BidMachine SDK's banner ad request. */
public class BannerRequest extends AdRequest {
  public BannerRequest(String placementId) {
    super(AdsType.Banner, placementId);
  }
}
