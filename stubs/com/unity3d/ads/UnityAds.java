// Stand-in for Unity Ads: only the debug-mode switch, remembered for reading back.
package com.unity3d.ads;

public final class UnityAds {
    private static boolean debugMode;

    private UnityAds() {}

    /**
     * This stub only stores the flag, with no effect on logging.
     */
    public static void setDebugMode(boolean debugMode) {
        UnityAds.debugMode = debugMode;
    }

    public static boolean getDebugMode() {
        return debugMode;
    }
}
