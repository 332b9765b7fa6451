/*
 * Static helpers the module's other classes call: booleans in a private preferences file, filling
 * FAdsConfig from passed-in JSON with a fallback to the bundled asset, event parameter maps, and
 * formatting of revenue, error text, screen width and colours. loadConfig is the one multi-step
 * path: it clears configPartiallyDownloaded, tries the given data, falls back to getDefaultConfig
 * on any exception and then always calls onLoaded. Event maps get the "mediation" entry from
 * addCommonParams and the connection type from FAdsConnection's cache.
 */
package com.lanbezo.applovinmax;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import bannermodel.BannerManualDelaysModel;
import com.lanbezo.admobmediation.EventPriority;
import logging.FAdsLogger;

/**
 * Static helpers of the MAX module: its preferences, the config (bundled asset "FAdsConfigMax",
 * plain JSON), the parameters common to every event and the formatting of revenues and errors.
 */
public final class FAdsUtils {
    private static final String configFileName = "FAdsConfigMax";
    private static final String storageFileName = "fads_storage_max";
    /** Set when the config passed in could not be read, so the bundled one was used instead. */
    public static final AtomicBoolean configPartiallyDownloaded = new AtomicBoolean();

    private FAdsUtils() {}

    /**
     * Takes a raw Map so any parameter map can be passed; null is ignored.
     */
    public static void addCommonParams(Map params) {
        if (params != null) {
            params.put("mediation", "max");
        }
    }

    /** Opens the module's private preferences ahead of their first use. */
    public static void prepare(Activity activity) {
        prefs(activity);
    }

    private static SharedPreferences prefs(Context context) {
        // The application context keeps the file independent of the activity passed in;
        // MODE_PRIVATE limits it to this app.
        return context.getApplicationContext().getSharedPreferences(storageFileName, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Activity activity, String key) {
        // A key never written reads as false.
        return prefs(activity).getBoolean(key, false);
    }

    public static void putBoolean(Activity activity, String key, boolean value) {
        // apply writes to disk asynchronously and returns at once.
        prefs(activity).edit().putBoolean(key, value).apply();
    }

    /** Re-reads the connection type on the runner, 50 ms later unless noWait. */
    public static void refreshState(Activity activity, ActivityRunner runner, boolean noWait) {
        // The result is discarded: the call only refreshes the cache that isConnected and event
        // params read. The lambda returns Unit.INSTANCE because the runner takes a Kotlin
        // function.
        runner.runDelayed(() -> {
            FAdsConnection.getConnectionType(activity, true);
            return kotlin.Unit.INSTANCE;
        }, noWait ? 0L : 50L);
    }

    public static void postOnHandler(Handler handler, Runnable runnable) {
        handler.post(runnable);
    }

    public static HashMap<String, String> createInitEventParams(Activity activity, String configTag, FAdsConfig config) {
        HashMap<String, String> params = new HashMap<>();
        addCommonParams(params);
        params.put("sdk_version", FAdsApplovinMax.FADS_VERSION);
        // A null tag is sent as "".
        params.put("ab_group_name", configTag == null ? "" : configTag);
        params.put("user_id", config.getUserId());
        params.put("connection", FAdsConnection.getConnectionType(activity, false));
        return params;
    }

    /** The bundled config asset as text, or "" when it is missing. */
    public static String getDefaultConfig(Context context) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(configFileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets '\n' back; if reading fails partway, the lines read so far are
                // still returned.
                sb.append(line).append('\n');
            }
        } catch (Exception e) {
            FAdsLogger.logger.log("default config read error: %s ", e.getLocalizedMessage());
        }
        return sb.toString();
    }

    /**
     * Fills the config from configData; a non-empty configKey picks that object out of it. When
     * the data cannot be read, the bundled config is used and configPartiallyDownloaded is set.
     * onLoaded runs in every case.
     */
    public static void loadConfig(Activity activity, FAdsConfig config, String configData, String configKey,
                                  String configTag, FAdsApplovinMaxListener listener, FAdsAction onLoaded) {
        // Cleared first so the flag describes only this call.
        configPartiallyDownloaded.set(false);
        try {
            // Any exception falls back, including select returning null when the key holds a
            // non-object, since fill then fails on its first read.
            config.fill(select(new JSONObject(configData), configKey));
        } catch (Exception e) {
            FAdsLogger.logger.log("config %s parse error: %s ", configTag, e.getLocalizedMessage());
            configPartiallyDownloaded.set(true);
            try {
                // An empty or missing asset gives "" here, which JSONObject rejects; that is only
                // logged, leaving the config as it was.
                config.fill(new JSONObject(getDefaultConfig(activity)));
            } catch (Exception e2) {
                FAdsLogger.logger.log("default config parse error: %s ", e2.getLocalizedMessage());
            }
        }
        // Runs even when both sources failed, so callers must check isValid.
        onLoaded.invoke();
    }

    private static JSONObject select(JSONObject json, String key) {
        // An empty or absent key uses the whole object: with key "ab", {"ab":{...}} yields the
        // inner object.
        return TextUtils.isEmpty(key) || !json.has(key) ? json : json.optJSONObject(key);
    }

    public static int getOrientation(Activity activity) {
        return activity.getResources().getConfiguration().orientation;
    }

    public static float getScreenWidthDp(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // For example, 1080 px at density 2.625 gives about 411.4 dp.
        return metrics.widthPixels / metrics.density;
    }

    /** An impression counts as cached when ad-unit caching is on and the banner precaches. */
    public static boolean isCachedImpression(boolean cacheEnabled, BannerManualDelaysModel delays) {
        // For example, caching on with a positive precache time gives true; a null delays model
        // gives false.
        return cacheEnabled && delays != null && delays.getTimeForPrecache() > 0;
    }

    /** The revenue as a plain decimal string; zero or less gives "0" and an "ads_error" event. */
    public static synchronized String formatRevenue(FAdsApplovinMaxListener listener, double revenue,
                                                    String adUnitId, String network) {
        // BigDecimal.valueOf avoids exponent form: 1.5E-5 becomes "0.000015". Zero, negatives and
        // NaN all fail the > 0 test and give "0".
        String value = revenue > 0 ? BigDecimal.valueOf(revenue).toPlainString() : "0";
        // A positive revenue never prints as "0", so this test picks out exactly the non-positive
        // case.
        if (listener != null && value.equals("0")) {
            HashMap<String, String> params = new HashMap<>();
            addCommonParams(params);
            params.put("revenue", value);
            params.put("adUnit", adUnitId == null ? "" : adUnitId);
            params.put("network", network == null ? "" : network);
            params.put("error", "error parsing revenue value");
            listener.FAdsEvent("ads_error", params, EventPriority.DEFAULT.getValue());
        }
        return value;
    }

    public static void putIfNotEmpty(Map map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /** Null passes through; longer messages keep their first 100 characters. */
    public static String formatErrorMessage(String message) {
        // For example, a 150-character message keeps characters 0 to 99.
        return message != null && message.length() > 100 ? message.substring(0, 100) : message;
    }

    public static int[] toArgb(int color) {
        // Splits 0xAARRGGBB into {alpha, red, green, blue}: 0x80FF0000 gives {128, 255, 0, 0}.
        return new int[]{(color >>> 24) & 0xff, (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff};
    }
}
