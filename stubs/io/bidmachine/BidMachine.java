// Stand-in for the BidMachine SDK entry point: initialize answers complete on the main looper.
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BidMachine {
  private static boolean initialized;

  private BidMachine() {}

  public interface InitializationCallback {
    void onInitialized();
  }

  public static void initialize(Context context, String sourceId, InitializationCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> {
      initialized = true;
      if (callback != null) callback.onInitialized();
    });
  }

  public static boolean isInitialized() {
    return initialized;
  }

  /**
   * This stub does nothing here, whereas the SDK turns its logging on or off.
   */
  public static void setLoggingEnabled(boolean enabled) {}
}
