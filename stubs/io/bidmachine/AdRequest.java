package io.bidmachine;

/**
 * Stand-in for the BidMachine SDK's ad request: the format and the placement it was made for.
 * A request for the placement {@link #NO_FILL_PLACEMENT} loads with no fill.
 */
public abstract class AdRequest {
  public static final String NO_FILL_PLACEMENT = "no_fill";

  private final AdsType adsType;
  private final String placementId;

  protected AdRequest(AdsType adsType, String placementId) {
    this.adsType = adsType;
    this.placementId = placementId;
  }

  public AdsType getAdsType() {
    return adsType;
  }

  public String getPlacementId() {
    return placementId;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + placementId + ")";
  }
}
