// Stand-in for the Google Mobile Ads SDK: SDK entry; initialize answers complete on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onInitializationComplete(new InitializationStatus());
        });
    }

    public static VersionInfo getVersion() { return new VersionInfo(24, 0, 0); }

    /**
     * Shows nothing in this stub and reports closed with a null error at once, whereas the SDK
     * first opens the ad inspector.
     */
    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdInspectorClosed(null);
        });
    }

    public interface OnAdInspectorClosedListener {
        void onAdInspectorClosed(AdError error);
    }
}
