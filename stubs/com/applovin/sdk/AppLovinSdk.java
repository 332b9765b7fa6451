// Stand-in for the AppLovin SDK entry point: only the members this project calls. initialize
// answers "initialized" on the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public final class AppLovinSdk {
    private static AppLovinSdk instance;
    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private boolean initialized;

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        // A different application context replaces the instance and its settings; the real SDK
        // keeps a single instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppLovinSdk(context.getApplicationContext());
        }
        return instance;
    }

    /** The application context the ad objects use, or null before getInstance. */
    public static synchronized Context context() {
        return instance == null ? null : instance.context;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Always succeeds without using the SDK key, which the real SDK needs to start.
     */
    public void initialize(AppLovinSdkInitializationConfiguration configuration, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) {
                listener.onSdkInitialized(new AppLovinSdkConfiguration(configuration.getAdUnitIds()));
            }
        });
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static final class AppLovinSdkConfiguration {
        private final List<String> adUnitIds;

        AppLovinSdkConfiguration(List<String> adUnitIds) {
            this.adUnitIds = adUnitIds;
        }

        public List<String> getAdUnitIds() {
            return adUnitIds;
        }
    }
}
