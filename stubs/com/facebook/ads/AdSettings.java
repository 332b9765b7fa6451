// Stand-in for Meta Audience Network's settings: data processing options (limited data use).
package com.facebook.ads;

public final class AdSettings {
    private AdSettings() {}

    /**
     * Only logs; the real class applies these options to ad requests.
     */
    public static void setDataProcessingOptions(String[] options) {
        android.util.Log.d("AdSettings", "setDataProcessingOptions " + java.util.Arrays.toString(options));
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        android.util.Log.d("AdSettings", "setDataProcessingOptions " + java.util.Arrays.toString(options) + " " + String.valueOf(country) + " " + String.valueOf(state));
    }
}
