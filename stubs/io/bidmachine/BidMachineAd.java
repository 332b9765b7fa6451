package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the BidMachine SDK's ad objects (banner view, interstitial, native, rewarded), one
 * class for every format. {@link #load} answers on the main looper: loaded, or failed for a
 * request made for {@link AdRequest#NO_FILL_PLACEMENT}. {@link #show} answers shown, impression,
 * rewarded (rewarded format only) and closed, or show failed when nothing is loaded.
 */
public class BidMachineAd {
  /** What a load or a show of the ad answers. */
  public interface Listener {
    void onAdLoaded(BidMachineAd ad);

    void onAdLoadFailed(BidMachineAd ad, BMError error);

    void onAdShown(BidMachineAd ad);

    void onAdShowFailed(BidMachineAd ad, BMError error);

    void onAdImpression(BidMachineAd ad);

    void onAdRewarded(BidMachineAd ad);

    void onAdClosed(BidMachineAd ad);
  }

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final Context context;
  private final AdsType adsType;
  private Listener listener;
  private View view;
  private boolean loaded;

  public BidMachineAd(Context context, AdsType adsType) {
    this.context = context;
    this.adsType = adsType;
  }

  public BidMachineAd setListener(Listener listener) {
    this.listener = listener;
    return this;
  }

  public void load(AdRequest request) {
    mainHandler.post(() -> {
      if (AdRequest.NO_FILL_PLACEMENT.equals(request.getPlacementId())) {
        listener.onAdLoadFailed(this, new BMError(BMError.NO_FILL, "No fill"));
        return;
      }
      if (adsType == AdsType.Banner || adsType == AdsType.Native) {
        view = new FrameLayout(context);
      }
      loaded = true;
      listener.onAdLoaded(this);
    });
  }

  /** The rendered ad (banner and native formats), once loaded; else null. */
  public View getView() {
    return view;
  }

  public void show() {
    mainHandler.post(() -> {
      if (!loaded) {
        listener.onAdShowFailed(this, new BMError(BMError.NOT_LOADED, "Ad is not loaded"));
        return;
      }
      listener.onAdShown(this);
      listener.onAdImpression(this);
      if (adsType == AdsType.Rewarded) {
        listener.onAdRewarded(this);
      }
      listener.onAdClosed(this);
    });
  }
}
