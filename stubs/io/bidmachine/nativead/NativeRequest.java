package io.bidmachine.nativead;

import io.bidmachine.AdRequest;
import io.bidmachine.AdsType;

/** Stand-in for the BidMachine SDK's native ad request. */
public class NativeRequest extends AdRequest {
  public NativeRequest(String placementId) {
    super(AdsType.Native, placementId);
  }
}
