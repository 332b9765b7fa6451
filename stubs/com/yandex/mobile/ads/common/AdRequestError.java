package com.yandex.mobile.ads.common;

/** Stand-in for the Yandex Mobile Ads load error: a code from {@link Code} and a description. */
public class AdRequestError {
  /** The load error codes. */
  public static final class Code {
    public static final int INTERNAL_ERROR = 1;
    public static final int INVALID_REQUEST = 2;
    public static final int NETWORK_ERROR = 3;
    public static final int NO_FILL = 4;

    private Code() {}
  }

  private final int code;
  private final String description;

  public AdRequestError(int code, String description) {
    this.code = code;
    this.description = description;
  }

  public int getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }
}
