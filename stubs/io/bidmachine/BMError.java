package io.bidmachine;

/** Stand-in for the BidMachine SDK's error: a code and a message. */
public class BMError {
  public static final int NO_FILL = 3;
  public static final int NOT_LOADED = 4;

  private final int code;
  private final String message;

  public BMError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }
}
