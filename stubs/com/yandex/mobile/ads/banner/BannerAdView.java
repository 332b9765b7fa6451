package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the Yandex Mobile Ads banner view: a plain view group. */
public class BannerAdView extends FrameLayout {
  public BannerAdView(Context context) {
    super(context);
  }
}
