package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' ad request: the network extras bundles it carries, keyed by the
 * class they are meant for, and the load error codes.
 */
public class AdRequest {
  public static final int ERROR_CODE_INTERNAL_ERROR = 0;
  public static final int ERROR_CODE_INVALID_REQUEST = 1;
  public static final int ERROR_CODE_NETWORK_ERROR = 2;
  public static final int ERROR_CODE_NO_FILL = 3;

  /** Ad unit ids that contain this text get "no fill" from every load of these stand-ins. */
  public static final String NO_FILL = "no-fill";
  /** Stand-in only: a full-screen ad whose ad unit id contains this fails to show. */
  public static final String NO_SHOW = "no-show";

  private final Map<Class<?>, Bundle> networkExtras;
  private final String contentUrl;

  protected AdRequest(Builder builder) {
    this.networkExtras = new HashMap<>(builder.networkExtras);
    this.contentUrl = builder.contentUrl;
  }

  public String getContentUrl() {
    return contentUrl;
  }

  /** The extras added for {@code adapterClass}, or null. */
  public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
    return networkExtras.get(adapterClass);
  }

  public static class Builder {
    private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();
    private String contentUrl;
    private List<String> neighboringContentUrls;

    public Builder setContentUrl(String url) {
      contentUrl = url;
      return this;
    }

    public Builder setNeighboringContentUrls(List<String> urls) {
      // Kept only in the builder; build drops it, while the real request carries these URLs.
      neighboringContentUrls = urls;
      return this;
    }

    /** Adds extras for {@code adapterClass}; a later bundle for the same class replaces it. */
    public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
      networkExtras.put(adapterClass, extras);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(this);
    }
  }
}
