/*
 * Static helpers for the mediation module: loading the config file, two preference stores, gated
 * logging, and building the params that go out with events. readConfigFile prefers the cached copy
 * over the bundled asset and passes the text through decodeConfig, while parseAdConfig fills an
 * FAdsParams from JSON text and reports failures to the listener as an ad_initialized event.
 * Everything shared is static and lives for the whole process: the private SharedPreferences bound
 * by the first Activity, a consent manager built once, the launch counter, and the mediationParams
 * map that initParams rebuilds and parseAdConfig extends on error. Most helpers catch their own
 * exceptions and fall back to a default value instead of throwing.
 */
package com.lanbezo.admobmediation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.ads.AdValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import kotlin.Unit;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class FAdsUtils {

    /**
     * Tag for every log line here except logFloats, which takes its tag from the caller.
     */
    private static final String logTag = "AdMob[F]";

    /**
     * Logs unconditionally. logIfDebug, logWithParams and logFloats all check isLogEnabled on the
     * FAdsAdmob instance first.
     */
    public static void logDebug(String message) {
        Log.d(logTag, message);
    }

    /**
     * Sent as the "mediation" param by both initParams and addMediation.
     */
    private static final String mediationVersion = "v4";
    /**
     * Used as the file name both in internal storage and in the bundled assets, so the cached copy
     * and the fallback share one name.
     */
    private static final String configFileName = "FAdsConfigV4";
    /**
     * Name of the private preferences file that the non-Common storage helpers bind to.
     */
    private static final String storageFileName = "fads_storage_v4";
    /**
     * Top-level key of the config JSON that parseConfigId reads. It sits beside the ad blocks, not
     * inside them.
     */
    public static final String configIdKey = "configIdInternal";
    /**
     * Caps the error text that goes into the "state" param after a parse failure.
     */
    private static final int maxStatusLength = 100;

    /**
     * Returned by parseConfigId when the config ID key is missing, and by getConsentState when
     * consent cannot be read.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public static final String unknownValue = "unknown";
    /**
     * Micros per currency unit, used to turn AdValue micros into revenue.
     */
    static final Double impressionDivisor = 1000000d;
    static String consentGrantKey = "fads_grant_consent";
    public static final double zeroValue = 0d;
    public static final long zeroLong = 0L;

    /**
     * Bound to the first Activity that touches private storage and reused for the rest of the
     * process. The "Common" helpers write to the default preferences instead, so keys in one store
     * are never seen by the other.
     */
    private static SharedPreferences sharedPrefs;
    /**
     * One process-wide instance. initParams rewrites it, and the error branches of parseAdConfig
     * extend it before handing it to the listener.
     */
    private static final HashMap<String, String> mediationParams = new HashMap<>();
    private static consent.FAdsV4ConsentProvider consentManager;
    /**
     * Counts parseAdConfig calls since the process started. Only initParams reads it, so before
     * the first parse it is 0 and the type param reads "normal".
     */
    private static final AtomicInteger launchCounter = new AtomicInteger();
    private static final Pattern uuidPattern = Pattern.compile(
            "^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$"
    );

    /**
     * Fixed when the class loads. initParams asks it for the udgid value on every call.
     */
    private static final UdgidProvider udgidProvider = UdgidProviders.DEFAULT;

    /**
     * 1080 px at density 2.625 gives 411.4, which is truncated to 411 dp.
     */
    public static int getScreenWidthDp(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        // density is the dp-to-px scale of the display, such as 2.625, so dividing widthPixels by
        // it gives the width in dp.
        float dpWidth = outMetrics.widthPixels / density;

        return (int) (dpWidth);
    }

    public static void postToHandler(Handler handler, Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Writes to the default preferences, not to the private storage file used by storeString.
     */
    public static void putCommonString(Activity activity, String key, String value) {
        try {
            SharedPreferences sharedPrefs = PreferenceManager.
                    getDefaultSharedPreferences(activity);
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putString(key, value);
            // apply writes to disk in the background. The value is readable from this preferences
            // object at once but may not be on disk yet, and the same holds for every store helper
            // here.
            ed.apply();
        } catch (Exception e) {
            logIfDebug("putString " + e.getLocalizedMessage());
        }
    }

    // Reads the cached config from internal storage, falling back to the bundled asset.
    public static String readConfigFile(Context context) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            InputStream inputStream;
            try {
               // A copy in internal storage takes priority over the asset. clearConfigCache
               // deletes that copy, so the asset is used again on the next read.
               inputStream = context.openFileInput(configFileName);
            } catch (Exception e) {
                try {
                    inputStream = context.getAssets().open(configFileName);
                } catch (Exception ignored) {
                    // With neither source present, the empty string is returned directly and never
                    // goes through decodeConfig.
                    return "";
                }
            }

            if (inputStream == null) return "";

            // The reader uses the platform default charset, which on Android is UTF-8.
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined with no separator, so line breaks in the file never reach the
                // decoder or the JSON parser.
                sb.append(line);
            }

        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return decodeConfig(context, sb.toString());
    }

    // Plain JSON is returned as is; anything else is decoded with the package name as key.
    public static String decodeConfig(Context context, String json) {
        // Only a first character of '{' counts as plain JSON. Text with leading whitespace, or a
        // top-level array, goes to the decoder instead.
        if (json != null && !json.isEmpty() && json.charAt(0) == '{') return json;
        String decrypt = "";
        try {
            // The key is the app's package name, so the text must have been encoded with that same
            // name to decode back to the JSON.
            String key = context.getPackageName();
            // Any failure here, a null input included, is caught and leaves the empty result.
            decrypt = XorCipher.decode(json, key);
        } catch (Exception ignored) {
        }
        return decrypt;
    }

    // XOR with the repeated key bytes, wrapped in Base64.
    public static class XorCipher {
        public static String encode(String str, String key) {
            byte[] textBytes = str.getBytes(StandardCharsets.UTF_8);
            try {
                textBytes = xorBytes(textBytes, key.getBytes());
                // Encoding uses the same DEFAULT flags as decode, and XOR undoes itself, so decode
                // with the same key gives back the original text.
                return new String(android.util.Base64.encode(textBytes, android.util.Base64.DEFAULT));
            } catch (Exception e) {
                // A failure prints a stack trace and falls through to the empty-string result.
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Key bytes repeat cyclically: byte i uses key byte i mod the key length. XOR is its own
         * inverse, so decode undoes encode with the same key. An empty key with non-empty text
         * divides by zero, and both callers catch that.
         */
        private static byte[] xorBytes(final byte[] textBytes, final byte[] keyBytes) {
            byte[] enc = new byte[textBytes.length];
            for (int i = 0; i < textBytes.length; i++) {
                // With a 3-byte key, text bytes 0, 1, 2 and 3 use key bytes 0, 1, 2 and 0.
                enc[i] = (byte) (textBytes[i] ^ keyBytes[i % keyBytes.length]);
            }
            return enc;
        }

        public static String decode(String text, String key) {
            byte[] textBytes;
            try {
                // A null text throws here and again in the retry below, so the
                // NullPointerException leaves decode, and decodeConfig catches it.
                textBytes = text.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                textBytes = text.getBytes();
            }

            byte[] decodedBytes;
            try {
                // Text that is not valid Base64 turns into an empty array here, so decode returns
                // an empty string rather than throwing.
                decodedBytes = android.util.Base64.decode(textBytes, android.util.Base64.DEFAULT);
            } catch (Exception e) {
                e.printStackTrace();
                decodedBytes = new byte[0];
            }

            try {
                // The decoded bytes are turned into a String with the platform default charset.
                return new String(xorBytes(decodedBytes, key.getBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }
    }

    public static String readString(Activity activity, String key) {
        String readString = "";
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences(storageFileName, Context.MODE_PRIVATE);
            }
            // A missing key and a read error both give the empty string, so a stored empty value
            // looks the same as no value.
            readString = sharedPrefs.getString(key, "");
        } catch (Exception e) {
            logIfDebug("readStringx error " + e.getLocalizedMessage());
        }
        return readString;
    }

    public static void storeBool(Activity activity, String key, boolean value) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences(storageFileName, Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putBoolean(key, value);
            ed.apply();
        } catch (Exception e) {
            logIfDebug("storeBool error: " + e.getLocalizedMessage());
        }
    }

    public static boolean readBool(Activity activity, String key) {
        boolean readBool = false;
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences(storageFileName, Context.MODE_PRIVATE);
            }
            // Gives false for a missing key and for a read error. checkFlagExists tells those
            // apart from a stored false.
            readBool = sharedPrefs.getBoolean(key, false);
        } catch (Exception e) {
            logIfDebug("readBool error " + e.getLocalizedMessage());
        }
        return readBool;
    }

    public static int readInt(Activity activity, String key) {
        // A missing key and a read error both give -1. Use checkFlagExists to tell a stored -1
        // from an absent key.
        int readInt = -1;
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences(storageFileName, Context.MODE_PRIVATE);
            }
            readInt = sharedPrefs.getInt(key, -1);
        } catch (Exception e) {
            logIfDebug("readInt error " + e.getLocalizedMessage());
        }
        return readInt;
    }

    public static void storeInt(Activity activity, String key, int value) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences(storageFileName, Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putInt(key, value);
            ed.apply();
        } catch (Exception e) {
            logIfDebug("storeInt error " + e.getLocalizedMessage());
        }
    }

    public static void removeKey(Activity activity, String key) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences(storageFileName, Context.MODE_PRIVATE);
            }
            sharedPrefs.edit().remove(key).apply();
        } catch (Exception e) {
            logIfDebug("removeKey error " + e.getLocalizedMessage());
        }
    }

    /**
     * Only touches the default preferences, so keys written by storeInt or storeString stay.
     */
    public static void removeCommonKey(Activity activity, String key) {
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.remove(key);
            edit.apply();
        } catch (Exception e) {
            logIfDebug("removeCommonKey " + e.getLocalizedMessage());
        }
    }

    /**
     * Writes to the default preferences, so readInt, which reads the private store, never sees
     * this value.
     */
    public static void storeCommonInt(Activity activity, String key, int value) {
        try {
            SharedPreferences sharedPrefs = PreferenceManager.
                    getDefaultSharedPreferences(activity);
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putInt(key, value);
            ed.apply();
        } catch (Exception e) {
            logIfDebug("storeCommonInt " + e.getLocalizedMessage());
        }
    }

    /**
     * Pairs with readString. A null value removes the key, as SharedPreferences does for
     * putString, and then reads back as the empty string.
     */
    public static void storeString(Activity activity, String key, String value) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences(storageFileName, Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor ed = sharedPrefs.edit();
            ed.putString(key, value);
            ed.apply();
        } catch (Exception e) {
            logIfDebug("storeString error " + e.getLocalizedMessage());
        }
    }

    /**
     * True for any stored value, whatever its type. Errors count as absent.
     */
    public static boolean checkFlagExists(Activity activity, String key) {
        try {
            if (sharedPrefs == null) {
                sharedPrefs = activity.getSharedPreferences(storageFileName, Context.MODE_PRIVATE);
            }
            return sharedPrefs.contains(key);
        } catch (Exception e) {
            logIfDebug("checkIfFlagExistOnDisk error " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Expects 8-4-4-4-12 hex digits in either case. The braces are optional and checked
     * independently, so a leading brace alone also matches.
     */
    public static boolean isUuid(String value) {
        if (value == null) return false;
        return uuidPattern.matcher(value).matches();
    }

    /**
     * Prints nothing unless logging is enabled on the FAdsAdmob instance. Empty or null params
     * print only the message.
     */
    public static void logWithParams(String message, HashMap<String, String> params) {
        if (!FAdsAdmob.getFAdsInstance().isLogEnabled()) return;
        // The params map is printed with its own toString on the line after the message.
        if (params != null && params.size() > 0) {
            Log.d(logTag, message + ". with params:\n" + params);
        } else {
            Log.d(logTag, message);
        }
    }

    /**
     * Prints "message : one : two" under the caller's tag rather than logTag, and only when
     * logging is enabled.
     */
    public static void logFloats(String tag, String message, float one, float two) {
        if (FAdsAdmob.getFAdsInstance().isLogEnabled()) {
            Log.d(tag, message + " : " + one + " : " + two);
        }
    }

    public static void logIfDebug(String message) {
        if(FAdsAdmob.getFAdsInstance().isLogEnabled())
            Log.d(logTag, message);
    }

    /**
     * Created once with the first Activity passed in and kept for the process.
     */
    private static consent.FAdsV4ConsentProvider getConsentManager(Activity activity) {
        if (consentManager == null) {
            consentManager = new consent.FAdsV4ConsentManager(activity);
        }
        return consentManager;
    }

    /**
     * Gives "unknown" when no consent data is available or anything throws; otherwise "granted" or
     * "notGranted".
     */
    private static String getConsentState(Activity activity) {
        String consentGranted = unknownValue;
        try {
            if (getConsentManager(activity).isConsentAvailable()) {
                consentGranted = getConsentManager(activity).isConsentGranted() ? "granted" : "notGranted";
            }
        } catch (Throwable e) {
            logIfDebug("getFadsConsentState error: " + e.getLocalizedMessage());
        }
        return consentGranted;
    }

    /**
     * Synchronized on the class, like addMediation and sendImpressionData, so these helpers never
     * run at once. The map passed in is not otherwise locked.
     */
    public static synchronized void addUserId(@NonNull final Map<String, String> params,
                                              @Nullable FAdsParams adConfig) {
        // A null map or config, or a blank user ID, leaves params untouched.
        if (params == null || adConfig == null) return;
        String fAdsUserId = adConfig.getUserId();
        if (fAdsUserId == null || fAdsUserId.isBlank()) return;
        // Stored under the upper-case key USER_ID, separate from the lower-case user_id that
        // initParams writes.
        params.put("USER_ID", fAdsUserId);
    }

    public static synchronized void addMediation(@NonNull final Map<String, String> params) {
        // Adds the fixed version string, or overwrites one already there.
        if (params != null) params.put("mediation", mediationVersion);
    }

    public static String[] parseStringArray(String array) {
        // Wraps the input in an object under an unquoted key, which org.json's lenient parser
        // accepts. ["a","b"] gives {"a","b"}, and numbers come back as their string form. Invalid
        // input or a value that is not an array gives an empty array.
        String newJson = "{key:" + array + "}";
        try {
            // nextValue on text that begins with a brace yields a JSONObject or throws, so the
            // cast cannot fail.
            JSONObject jsonObject = (JSONObject) new JSONTokener(newJson).nextValue();

            JSONArray jsonArray = jsonObject.getJSONArray("key");
            int length = jsonArray.length();
            String[] stringArray = new String[length];
            for (int i = 0; i < length; i++) {
                stringArray[i] = jsonArray.getString(i);
            }
            return stringArray;
        } catch (JSONException ex) {
            return new String[0];
        }
    }

    public static HashMap<String, String> initParams(Activity activity,
                                     @Nullable String abGroup,
                                     @NonNull FAdsParams adConfig) {
        try {
            // mediationParams is one shared static map. It is cleared and refilled on every call,
            // and that same instance is returned, so a caller holding it sees later rewrites and
            // the error fields parseAdConfig adds. If one put throws, the keys before it stay and
            // the rest are missing.
            mediationParams.clear();
            mediationParams.put("mediation", mediationVersion);
            // A null userId is stored as a null value, which HashMap accepts. The same goes for a
            // null abGroup below.
            mediationParams.put("user_id", adConfig.userId);
            mediationParams.put("sdk_version", FAdsAdmob.MODULE_VERSION);
            mediationParams.put("ab_group_name", abGroup);
            mediationParams.put("udgid", udgidProvider.getUdgid(activity));
            mediationParams.put(
                    "connection",
                    FAdsConnectivity.getConnectionName(activity, false)
            );
            mediationParams.put(
                    "webview",
                    truncateTo100(com.lanbezo.admobmediation.system.FAdsV4WebViewInfo.getWebViewVersion(activity))
            );
            mediationParams.put("consent_state", getConsentState(activity));
            // Only a counter of exactly 1 counts as a launch. It is 0 before any parse and 2 or
            // more after later parses, and both give normal.
            mediationParams.put("type", launchCounter.get() == 1 ? "launch" : "normal");
            // This is the tag left by the previous parse, because parseAdConfig calls initParams
            // before parseConfigId updates it.
            mediationParams.put("config_id", adConfig.getConfigTag());
        } catch (Exception e) {
            logIfDebug("Ad Config initParams error: " + e.getLocalizedMessage());
        }

        return mediationParams;
    }

    /**
     * Null passes through; longer strings keep their first 100 characters.
     */
    public static String truncateTo100(String input) {
        if (input != null && input.length() > 100) {
            return input.substring(0, 100);
        }
        return input;
    }

    /**
     * Nested objects and arrays end up as the string form of a Map or a List, and a JSON null
     * becomes the text "null".
     */
    private static Map<String, String> jsonToMap(JSONObject jsonObject) throws JSONException {
        Map<String, String> jsonMap = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            Object unwrappedValue = unwrapJson(value);
            jsonMap.put(key, String.valueOf(unwrappedValue));
        }
        return jsonMap;
    }

    private static Object unwrapJson(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return jsonArrayToList((JSONArray) value);
        } else {
            return value;
        }
    }

    private static List jsonArrayToList(JSONArray jsonArray) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object element = jsonArray.get(i);
            Object unwrappedElement = unwrapJson(element);
            list.add(unwrappedElement);
        }
        return list;
    }

    /**
     * Fills adConfig from the JSON text and returns the same instance. Every call counts as a
     * launch and rebuilds the shared mediation params before any JSON is read, so a parse failure
     * still reports them. The config is marked loaded only when the whole block runs through. A
     * JSONException or any other Throwable leaves it unloaded and sends one "ad_initialized" event
     * with an error state instead.
     */
    public static FAdsParams parseAdConfig(final Activity activity,
                                            final FAdsParams adConfig,
                                            final String adConfigString,
                                            final String adKey,
                                            final String abGroupName,
                                            @Nullable final FAdsAdmobMediationListener mediationListener) {

        JSONObject jsonObjectGlobal;

        try {
            // A null or empty key selects the top-level "ads" object.
            String key = adKey == null || adKey.isEmpty() ? "ads" : adKey;
            logIfDebug("v4 ad key: " + key);
            logIfDebug("v4 ad config: " + adConfigString);

            // Counted before initParams, so the first parse in the process sees 1 and tags the
            // params as "launch"; every later parse is tagged "normal".
            launchCounter.incrementAndGet();

            initParams(activity, abGroupName, adConfig);

            // Text that is not valid JSON throws JSONException here, and the first catch reports
            // it with the parser's message.
            jsonObjectGlobal = new JSONObject(adConfigString);
            // A missing key, or a key whose value is not an object, also throws JSONException and
            // fails the whole parse.
            JSONObject jsonObject = jsonObjectGlobal.getJSONObject(key);
            // The config ID is read from the top-level object, not from the selected block, and
            // parseConfigId also stores it as the config tag.
            logIfDebug("v4 ad hash config: " + parseConfigId(jsonObjectGlobal, adConfig));

            // The real object may sit one level deeper under "ads". It is unwrapped before the
            // device block is chosen.
            if (jsonObject.has("ads")) {
                jsonObject = jsonObject.getJSONObject("ads");
            }

            if (jsonObject != null) {
                // A tablet without a "tablet" block falls through to "phone". With neither block,
                // the object is used as is.
                if (adConfig.isTablet() && jsonObject.has("tablet")) {
                    jsonObject = jsonObject.getJSONObject("tablet");
                } else if (jsonObject.has("phone")) {
                    jsonObject = jsonObject.getJSONObject("phone");
                }
                logIfDebug("Ad Config: \n" + jsonObject);

                if (jsonObject.has("log")) {
                    // Logging can only be switched on here. A 0 never clears a flag that is
                    // already set.
                    adConfig.setLog(adConfig.isLog() || jsonObject.getInt("log") == 1);
                }

                // Each ad block below resets its own fields only when the block is present. When
                // it is absent, none of its fields are touched, and values from an earlier parse
                // into the same adConfig remain.
                if (jsonObject.has("banner")) {
                    JSONObject jsonObjectBanner = jsonObject.getJSONObject("banner");

                    if (jsonObjectBanner.has("delayLongWaterfall")) {
                        // Stored as given, with no seconds-to-milliseconds step, unlike
                        // waterfallsDelays. A missing key resets it to 0, and the interstitial and
                        // rewarded blocks do the same.
                        adConfig.setBannerLongWaterfall((float)jsonObjectBanner.getDouble("delayLongWaterfall"));
                    } else {
                        adConfig.setBannerLongWaterfall(0);
                    }

                    if (jsonObjectBanner.has("delayLongRequest")) {
                        adConfig.setBannerLongRequest((float)jsonObjectBanner.getDouble("delayLongRequest"));
                    } else {
                        adConfig.setBannerLongRequest(0);
                    }

                    if (jsonObjectBanner.has("waterfallsDelays")) {
                        try {
                            // Each entry is read as text and then as a double, so both 2 and "2"
                            // give 2000 ms. A non-numeric entry throws NumberFormatException and
                            // lands in the catch.
                            JSONArray waterfallsDelays = jsonObjectBanner.getJSONArray("waterfallsDelays");
                            long[] delays = new long[waterfallsDelays.length()];
                            for (int i = 0; i < waterfallsDelays.length(); i++) {
                                // Seconds to milliseconds, so 1.5 becomes 1500 ms. One bad entry drops the whole array
                                // and keeps the delays already on adConfig.
                                delays[i] = (long) (Double.valueOf(String.valueOf(waterfallsDelays.get(i))) * 1000);
                            }

                            adConfig.setBannerDelays(delays);
                        } catch (Exception e) {
                            logIfDebug("error parsing waterfallsDelays/banner: " + e.getMessage());
                        }
                    } else {
                        // Without the key the delays become null, not an empty array.
                        adConfig.setBannerDelays(null);
                    }
                    // An exception from this call is not caught locally. It ends the parse in the
                    // Throwable branch and leaves the config unloaded.
                    BannerSettingsParser.Companion.applyBannerSettings(activity, adConfig, jsonObjectBanner);
                }

                if (jsonObject.has("interstitial")) {
                    JSONObject jsonObjectInt = jsonObject.getJSONObject("interstitial");
                    // parseInterstitialSettings absorbs any error itself, so the delay keys below
                    // are still read.
                    parseInterstitialSettings(adConfig, jsonObjectInt);

                    if (jsonObjectInt.has("delayLongWaterfall")) {
                        adConfig.setInterstitialLongWaterfall((float)jsonObjectInt.getDouble("delayLongWaterfall"));
                    } else {
                        adConfig.setInterstitialLongWaterfall(0);
                    }

                    if (jsonObjectInt.has("delayLongRequest")) {
                        adConfig.setInterstitialLongRequest((float)jsonObjectInt.getDouble("delayLongRequest"));
                    } else {
                        adConfig.setInterstitialLongRequest(0);
                    }

                    if (jsonObjectInt.has("waterfallsDelays")) {

                        try {
                            JSONArray waterfallsDelays = jsonObjectInt.getJSONArray("waterfallsDelays");

                            long[] delays = new long[waterfallsDelays.length()];
                            for (int i = 0; i < waterfallsDelays.length(); i++) {
                                // Seconds to milliseconds, as for the banner delays.
                                delays[i] = (long) (Double.valueOf(String.valueOf(waterfallsDelays.get(i))) * 1000);
                            }

                            adConfig.setInterstitialDelays(delays);
                        } catch (Exception e) {
                            logIfDebug("error parsing waterfallsDelays/interstitial: " + e.getMessage());
                        }
                    } else {
                        adConfig.setInterstitialDelays(null);
                    }
                }

                // optJSONObject gives null for a block that is missing or not an object, so the
                // placement parser is called even when a format has no block.
                parsing.FAdsV4PlacementParser placementParser = parsing.FAdsV4PlacementParser.INSTANCE;
                // Placement configs are read after the interstitial block above and before the
                // rewarded block below.
                adConfig.addInterstitialMap(
                        placementParser.parse(jsonObject.optJSONObject("interstitial"), "Interstitial"));
                adConfig.addRewardedMap(
                        placementParser.parse(jsonObject.optJSONObject("rewarded"), "Rewarded"));

                if (jsonObject.has("rewarded")) {
                    JSONObject jsonObjectReward = jsonObject.getJSONObject("rewarded");
                    // Handled like the interstitial block: the settings helper absorbs its own
                    // errors, the delays are converted from seconds, and missing keys reset their
                    // fields.
                    parseRewardedSettings(adConfig, jsonObjectReward);

                    if (jsonObjectReward.has("delayLongWaterfall")) {
                        adConfig.setRewardedLongWaterfall((float)jsonObjectReward.getDouble("delayLongWaterfall"));
                    } else {
                        adConfig.setRewardedLongWaterfall(0);
                    }

                    if (jsonObjectReward.has("delayLongRequest")) {
                        adConfig.setRewardedLongRequest((float)jsonObjectReward.getDouble("delayLongRequest"));
                    } else {
                        adConfig.setRewardedLongRequest(0);
                    }

                    if (jsonObjectReward.has("waterfallsDelays")) {
                        try {
                            JSONArray waterfallsDelays = jsonObjectReward.getJSONArray("waterfallsDelays");

                            long[] delays = new long[waterfallsDelays.length()];
                            for (int i = 0; i < waterfallsDelays.length(); i++) {
                                // Seconds to milliseconds, as for the banner delays.
                                delays[i] = (long) (Double.valueOf(String.valueOf(waterfallsDelays.get(i))) * 1000);
                            }

                            adConfig.setRewardedDelays(delays);
                        } catch (Exception e) {
                            logIfDebug("error parsing waterfallsDelays/rewarded: " + e.getMessage());
                        }
                    } else {
                        adConfig.setRewardedDelays(null);
                    }
                }

                // With a settings block present, each missing key gets its own default.
                if (jsonObject.has("settings")) {
                    JSONObject jsonObjectSettings = jsonObject.getJSONObject("settings");
                    if (jsonObjectSettings.has("isShouldRewardFallback")) {
                        // Flags in this block count as on only for 1. A value that cannot be read
                        // as a number throws JSONException, which skips everything after it and
                        // leaves the config unloaded.
                        adConfig.setShouldRewardFallback(jsonObjectSettings.getInt("isShouldRewardFallback") == 1);
                    } else {
                        adConfig.setShouldRewardFallback(false);
                    }

                    if (jsonObjectSettings.has("isShouldDisableConsentInitSDK")) {
                        adConfig.setShouldDisableConsentInitSDK(jsonObjectSettings.getInt("isShouldDisableConsentInitSDK") == 1);
                    } else {
                        adConfig.setShouldDisableConsentInitSDK(false);
                    }

                    if (jsonObjectSettings.has("isEventAssert")) {
                        // isEventAssert drives the log-enabled flag. It is separate from the flag
                        // set from the log key above, and neither one changes the other.
                        adConfig.setLogEnabled(jsonObjectSettings.getInt("isEventAssert") == 1);
                    } else {
                        adConfig.setLogEnabled(false);
                    }

                    // There is no else here. A missing isBannerAdaptive keeps the current value,
                    // and the branch without settings does not touch it either.
                    if (jsonObjectSettings.has("isBannerAdaptive")) {
                        adConfig.setEnableAdaptiveBanner(jsonObjectSettings.getInt("isBannerAdaptive") == 1);
                    }
                    if (jsonObjectSettings.has("isImmediatelyEvents")) {
                        adConfig.setImmediatelyEvents(jsonObjectSettings.getInt("isImmediatelyEvents") == 1);
                    } else {
                        adConfig.setImmediatelyEvents(false);
                    }
                    if (jsonObjectSettings.has("isEnabledImmediatelyAdjust")) {
                        adConfig.setPreloadEnabled(jsonObjectSettings.getInt("isEnabledImmediatelyAdjust") == 1);
                    } else {
                        adConfig.setPreloadEnabled(true);
                    }

                    if (jsonObjectSettings.has("isClickResumeTimeHandler")) {
                        adConfig.setTrackingEnabled(jsonObjectSettings.getInt("isClickResumeTimeHandler") == 1);
                    } else {
                        adConfig.setTrackingEnabled(false);
                    }

                    if (jsonObjectSettings.has("interstitialReportingThreshold")) {
                        adConfig.setInterstitialValue(jsonObjectSettings
                                .getDouble("interstitialReportingThreshold"));
                    } else {
                        // -1 fails the threshold > 0 test in FAdsFeatureChecks.isReportingEnabled.
                        adConfig.setInterstitialValue(-1);
                    }

                    if (jsonObjectSettings.has("customTimeoutInitTime")) {
                        // Seconds to milliseconds, so 3.5 becomes 3500. Defaults to 7 s when
                        // missing.
                        adConfig.setEventAssertTimeout((long)(jsonObjectSettings
                                .getDouble("customTimeoutInitTime") * 1000));
                    } else {
                        adConfig.setEventAssertTimeout(FAdsParams.DEFAULT_EVENT_ASSERT_TIMEOUT);
                    }

                    if (jsonObjectSettings.has("isEventTimeoutInit")) {
                        adConfig.setAutoLoadEnabled(jsonObjectSettings.getInt("isEventTimeoutInit") == 1);
                    } else {
                        adConfig.setAutoLoadEnabled(true);
                    }

                    if (jsonObjectSettings.has("appStoreUrl")) {
                        // getString turns a non-string value into text, so a number here is stored
                        // as its string form.
                        adConfig.setPubmaticAppStoreUrl(jsonObjectSettings.getString("appStoreUrl"));
                    } else {
                        adConfig.setPubmaticAppStoreUrl("");
                    }

                    // Test devices and network name mapping are read from this settings block, and
                    // then the common settings parser gets the same block.
                    parseTestDevices(adConfig, jsonObjectSettings);
                    parseMapNetworkNames(adConfig, jsonObjectSettings);
                    // Runs after the keys above, so if it writes any of the same fields, its value
                    // is the one that remains.
                    parsing.FAdsV4CommonSettingsParser.INSTANCE.apply(jsonObjectSettings, adConfig);

                    if (jsonObjectSettings.has("isDisableAdContentUrl")) {
                        // The flag is inverted: only 0 enables ad content URLs, and any other
                        // number disables them.
                        adConfig.setRetryEnabled(jsonObjectSettings.getInt("isDisableAdContentUrl") == 0);
                    } else {
                        adConfig.setRetryEnabled(true);
                    }
                } else {
                    // Without a settings block, the same defaults used for missing keys are
                    // applied one by one. The adaptive banner flag is the only one left as it was.
                    adConfig.setLogEnabled(false);
                    adConfig.setShouldRewardFallback(false);
                    adConfig.setImmediatelyEvents(false);
                    adConfig.setPreloadEnabled(true);
                    adConfig.setShouldDisableConsentInitSDK(false);
                    adConfig.setRetryEnabled(true);

                    // Null takes the absent-key path in both helpers: mapping is switched on, the
                    // name map is emptied and the device list becomes null.
                    parseMapNetworkNames(adConfig, null);
                    parseTestDevices(adConfig, null);
                    adConfig.setTrackingEnabled(false);
                    adConfig.setInterstitialValue(-1);
                    adConfig.setEventAssertTimeout(FAdsParams.DEFAULT_EVENT_ASSERT_TIMEOUT);
                    adConfig.setAutoLoadEnabled(true);
                    adConfig.setPubmaticAppStoreUrl("");
                    // The common settings parser also gets null, matching the call made with the
                    // block above.
                    parsing.FAdsV4CommonSettingsParser.INSTANCE.apply(null, adConfig);
                }

                if (jsonObject.has("bannerDelayLoad")) {
                    // Config values are in seconds. 2.5 becomes 2500 ms, and a missing key falls
                    // back to 5 s.
                    adConfig.setBannerDelayLoad(
                            (long)(jsonObject.getDouble("bannerDelayLoad") * 1000)
                    );
                } else {
                    adConfig.setBannerDelayLoad(FAdsParams.DEFAULT_BANNER_DELAY);
                }

                if (jsonObject.has("bannerTimeShow")) {
                    // Seconds to milliseconds; defaults to 15 s.
                    adConfig.setBannerShowTime(
                            (long)(jsonObject.getDouble("bannerTimeShow") * 1000)
                    );
                } else {
                    adConfig.setBannerShowTime(FAdsParams.DEFAULT_BANNER_SHOW_TIME);
                }

                if (jsonObject.has("bannerTimeShowExt")) {
                    adConfig.setBannerShowTimeExt(jsonObject.getInt("bannerTimeShowExt") == 1);
                } else {
                    adConfig.setBannerShowTimeExt(false);
                }

                if (jsonObject.has("delayInterstitialInterstitial")) {
                    // Seconds to milliseconds; defaults to 1 s.
                    adConfig.setDelayInterstitial(
                            (long)(jsonObject.getDouble("delayInterstitialInterstitial") * 1000)
                    );
                } else {
                    adConfig.setDelayInterstitial(FAdsParams.DEFAULT_INTERSTITIAL_DELAY);
                }

                if (jsonObject.has("delayRewardedInterstitial")) {
                    // Seconds to milliseconds; defaults to 1 s.
                    adConfig.setDelayRewarded(
                            (long)(jsonObject.getDouble("delayRewardedInterstitial") * 1000)
                    );
                } else {
                    adConfig.setDelayRewarded(FAdsParams.DEFAULT_REWARDED_DELAY);
                }

                // Ad unit IDs are set only when present; otherwise the values already on adConfig
                // stay.
                if (jsonObject.has("bannerAdUnit")) {
                    adConfig.setAdUnitBanner(jsonObject.getString("bannerAdUnit"));
                }

                if (jsonObject.has("interstitialAdUnit")) {
                    adConfig.setAdUnitInterstitial(jsonObject.getString("interstitialAdUnit"));
                }

                if (jsonObject.has("rewardedAdUnit")) {
                    adConfig.setAdUnitRewarded(jsonObject.getString("rewardedAdUnit"));
                }

                if (jsonObject.has("isSingleBannerView")) {
                    // Only a missing key or the value 1 gives true.
                    adConfig.setSingleBannerView(jsonObject.getInt("isSingleBannerView") == 1);
                } else {
                    adConfig.setSingleBannerView(true);
                }

                // Unlike the BidMachine step below, this call has no local try. An exception here
                // skips everything after it and leaves the config unloaded.
                FAdsV4AdsSettingsParser.parse(adConfig, jsonObject);

                // Errors here are logged and do not abort the rest of the parse.
                try {
                    com.lanbezo.admobmediation.networks.bidmachine.FAdsV4BidMachineConfig.Companion.apply(adConfig);
                } catch (Exception e) {
                    logIfDebug("error parsing BidMachine: " + e.getMessage());
                }

                // A malformed filter list is logged and skipped, and the rest of the parse goes
                // on.
                if (jsonObject.has("filter_events")) {
                    try {
                        // Replaces the whole filter set. Without the key, the previous set stays
                        // in effect, including one from an earlier parse.
                        FAdsEventPolicy.setFilterEvents(jsonObject.getJSONArray("filter_events"));
                    } catch (Exception e) {
                        logIfDebug("error parsing filter_events: " + e.getMessage());
                    }
                }
            }

            // Gets both the selected block and the top-level object. An exception from it skips
            // setInit, so the config stays unloaded.
            com.lanbezo.admobmediation.reporting.FAdsV4ReportingConfig.Companion.parse(
                    jsonObject, jsonObjectGlobal, adConfig
            );

            // Reached only when nothing above threw.
            adConfig.setInit(true);

        } catch (JSONException ex) {
            String error;
            // An org.json message can embed the whole input. Putting "json" in its place keeps the
            // config text out of the logged error and the event.
            if (ex.getMessage() != null && ex.getMessage().contains(adConfigString)
                    && !adConfigString.isEmpty()) {
                error = ex.getMessage().replace(adConfigString, "json");
            } else {
                error = ex.getMessage();
            }

            logIfDebug("error parsing file: " + error);

            // The status is capped at 100 characters and lowercased with a fixed locale. For
            // example, "Expected ':' after X" becomes "error_json_parse_expected ':' after x".
            String status = error.length() > maxStatusLength ? error.substring(0, maxStatusLength) : error;
            mediationParams.put("state", "error_json_parse_" + status.toLowerCase(Locale.ENGLISH));
            // Overwrites the config_id that initParams set with a fixed marker.
            mediationParams.put("config_id", "errorParseJson");
            if (mediationListener != null) {
                // The listener receives the shared mediationParams map itself, not a copy.
                mediationListener.FAdsEvent("ad_initialized", mediationParams, EventPriority.DEFAULT.getValue());
            }

        } catch (Throwable ex) {
            // Any other Throwable, such as a NullPointerException, ends here with a fixed state
            // and no message text.
            logIfDebug("error parsing file: " + ex.getMessage());
            mediationParams.put("state", "error_json_parse_global");
            mediationParams.put("config_id", "errorParseJson");
            if (mediationListener != null) {
                mediationListener.FAdsEvent("ad_initialized", mediationParams, EventPriority.DEFAULT.getValue());
            }
        }
        // The same instance comes back on success and on failure. A failure never resets the init
        // flag, so a flag set by an earlier successful parse stays true.
        return adConfig;
    }

    /**
     * A missing key yields "unknown" and an explicit JSON null yields null. Either way, the value
     * is stored on the config before it is returned for logging.
     */
    private static String parseConfigId(JSONObject dynamicData, FAdsParams adConfig) {
        String hash = unknownValue;
        if (dynamicData.has(configIdKey)) {
            try {
                hash = dynamicData.isNull(configIdKey) ? null : dynamicData.getString(configIdKey);
            } catch (JSONException e) {
                logIfDebug("error parsing hash config: " + e.getMessage());
                hash = unknownValue;
            }
        }

        adConfig.setConfigTag(hash);
        return hash;
    }

    /**
     * Passes the settings block, or null when there is none, to FAdsV4AdSettingsParser. Any
     * Throwable, even one from the first call, leads to a second call with null, the same call
     * made when the block is absent.
     */
    private static void parseInterstitialSettings(FAdsParams adConfig, JSONObject jsonObjectInt) {
        try {
            if (jsonObjectInt.has("settings")) {
                JSONObject jsonObjectIntSettings = jsonObjectInt.getJSONObject("settings");
                parsing.FAdsV4AdSettingsParser.INSTANCE.applyInterstitialSettings(jsonObjectIntSettings, adConfig);
            } else {
                parsing.FAdsV4AdSettingsParser.INSTANCE.applyInterstitialSettings(null, adConfig);
            }

        } catch (Throwable e) {
            parsing.FAdsV4AdSettingsParser.INSTANCE.applyInterstitialSettings(null, adConfig);
            logIfDebug("error parsing parseInterstitialSettingsBlock: " + e.getMessage());

        }
    }

    private static void parseRewardedSettings(FAdsParams adConfig, JSONObject jsonObjectReward) {
        try {
            if (jsonObjectReward.has("settings")) {
                JSONObject jsonObjectRewardSettings = jsonObjectReward.getJSONObject("settings");
                parsing.FAdsV4AdSettingsParser.INSTANCE.applyRewardedSettings(jsonObjectRewardSettings, adConfig);
            } else {
                parsing.FAdsV4AdSettingsParser.INSTANCE.applyRewardedSettings(null, adConfig);
            }
        } catch (Throwable e) {
            // Same null fallback as the interstitial settings.
            parsing.FAdsV4AdSettingsParser.INSTANCE.applyRewardedSettings(null, adConfig);
            logIfDebug("error parsing parseRewardedSettingsBlock: " + e.getMessage());
        }
    }

    /**
     * An absent key sets the list to null. A malformed array is logged and leaves the previous
     * list in place.
     */
    private static void parseTestDevices(FAdsParams config, @Nullable JSONObject jsonObjectSettings)
            throws JSONException {
        if (jsonObjectSettings != null && jsonObjectSettings.has("testDevices")) {
            try {
                JSONArray testDevices = jsonObjectSettings.getJSONArray("testDevices");
                CopyOnWriteArrayList<String> tmpArrayList = new CopyOnWriteArrayList<>();
                for (int i = 0; i < testDevices.length(); i++) {
                    // getString converts each entry to text, so numbers in the array are kept as
                    // their string form.
                    String ids = testDevices.getString(i);
                    tmpArrayList.add(ids);
                }
                // setCustomList receives a new list on every parse, never one shared with an
                // earlier parse.
                config.setCustomList(tmpArrayList);
            } catch (Exception e) {
                logIfDebug("error parsing extractTestIDsDevice: " + e.getMessage());
            }
        } else {
            config.setCustomList(null);
        }
    }

    private static void parseMapNetworkNames(FAdsParams config,
                                             @Nullable JSONObject jsonObjectSettings)
            throws JSONException {
        if (jsonObjectSettings != null && jsonObjectSettings.has("isDisableMapNetworkNames")) {
            // Only 1 disables name mapping; any other number leaves it on.
            config.setMappingNetworkNames(jsonObjectSettings.getInt("isDisableMapNetworkNames") == 1 ? false : true);
        } else {
            config.setMappingNetworkNames(true);
        }

        // Entries with a missing or empty name are skipped one by one, and a repeated fromName
        // keeps its last mapping. A broken array keeps the previous map, while an absent key
        // resets it to an empty one.
        if (jsonObjectSettings != null && jsonObjectSettings.has("mapNetworkNames")) {
            try {
                JSONArray mapNetworkNames = jsonObjectSettings.getJSONArray("mapNetworkNames");
                HashMap<String, String> tmpArrayList = new HashMap<>(mapNetworkNames.length());
                for (int i = 0; i < mapNetworkNames.length(); i++) {
                    String fromName = null;
                    String toName = null;
                    try {
                        // If fromName reads but toName fails, fromName stays set and toName stays
                        // null, so the emptiness check below still drops the entry.
                        fromName = mapNetworkNames.getJSONObject(i).getString("fromName");
                        toName = mapNetworkNames.getJSONObject(i).getString("toName");
                    } catch (Exception e) {
                        logIfDebug("error parsing extractMapNetworkNames. "
                                + "Skip one param:" + e.getMessage());
                    }
                    // Example: entries A to B, then A to C, then one with only a toName give the
                    // map {A=C}. The third entry has no fromName and is skipped.
                    if (!TextUtils.isEmpty(fromName) && !TextUtils.isEmpty(toName)) {
                        tmpArrayList.put(fromName, toName);
                    }
                }
                // Called only after the whole array has been read, with a newly built map.
                config.applyAdSourceNames(tmpArrayList);
            } catch (Exception e) {
                logIfDebug("error parsing extractMapNetworkNames: " + e.getMessage());
            }
        } else {
            config.applyAdSourceNames(new HashMap<>());
        }
    }

    /**
     * Splits a packed ARGB int into [alpha, red, green, blue], each from 0 to 255, so 0x80FF0000
     * gives [128, 255, 0, 0].
     */
    public static int[] colorToComponents(int color) {
        // The unsigned shift keeps alpha positive. A signed shift would carry the sign bit down
        // and give a negative number for any alpha of 128 or more.
        int alpha = (color & 0xff000000) >>> 24;
        int red = (color & 0x00ff0000) >> 16;
        int green = (color & 0x0000ff00) >> 8;
        int blue = (color & 0x000000ff);
        return new int[]{alpha, red, green, blue};
    }

    /**
     * Binds the private store early. It has no effect once any storage helper has run.
     */
    public static void initPrefs(Activity activity) {
        if (sharedPrefs == null) {
            sharedPrefs = activity.getSharedPreferences(storageFileName, Context.MODE_PRIVATE);
        }
    }

    /**
     * Deletes only the copy in internal storage, so the next readConfigFile falls back to the
     * bundled asset. Returns false when there is no such file or the delete fails.
     */
    public static boolean clearConfigCache(Context ctx) {
        try {
            File file = new File(ctx.getFilesDir(), configFileName);
            // A directory with the same name is not deleted and gives false.
            if (file.exists() && !file.isDirectory()) {
                boolean deleted = file.delete();
                if(deleted) logIfDebug("cache cleared");
                return deleted;
            }
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * 16 dp at density 2.0 gives 32 px. Fractions are truncated.
     */
    public static int dpToPx(Context ctx, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                ctx.getResources().getDisplayMetrics());
    }

    /**
     * Converts micros to currency units as a decimal string: 1,250,000 micros gives "1.25". Zero,
     * negative or unreadable revenue returns "0". Synchronized on the class, as are the other
     * param helpers.
     */
    public static synchronized String sendImpressionData(
            final FAdsAdmobMediationListener mediationListener,
            final AdValue adValue,
            final String adUnitId,
            final String source) {
        String valueString = "0";

        // A null value returns "0" early and sends no error event, unlike a zero value.
        if (adValue == null) {
            logIfDebug("imp list: impression data not available for adUnitId= " + adUnitId);
            return valueString;
        }

        try {
            long revenueMicros = adValue.getValueMicros();
            double revenue = 0;
            if (revenueMicros > 0) {
                // 1,000,000 micros give 1.0, whose string is "1.0", not "1". So only the zero and
                // error paths produce the exact string "0".
                revenue = revenueMicros / impressionDivisor;
                // BigDecimal keeps small amounts in plain notation: 100 micros is 1.0E-4 as a
                // double but becomes "0.00010" here.
                valueString = BigDecimal.valueOf(revenue).toString();
            }
            logIfDebug("imp list: sendImpressionData revenue= " + valueString);

        } catch (Exception ignored) {
            logIfDebug("imp list: Error, impression data adUnitId= " + adUnitId + ":\n"
                    + valueString + ":\n" +ignored.getLocalizedMessage());
            valueString = "0";
        }

        // A zero revenue is reported as an error event.
        if (mediationListener != null && valueString.equals("0")) {
            HashMap<String, String> params = new HashMap<>();
            try {
                addMediation(params);
                params.put("revenue", valueString);
                // value carries the raw micros divided by a million, negatives included, next to
                // the clamped revenue.
                params.put("value", String.valueOf(adValue.getValueMicros() / impressionDivisor));
            } catch (Exception ignore) {
                logIfDebug("App_assert error " + ignore.getLocalizedMessage());
            }
            if (source != null) {
                try {
                    // The source goes through NetworkNameResolver. A failure there only drops the
                    // network entry, and the event is still sent.
                    params.put("network", network.NetworkNameResolver.INSTANCE.resolve(source));
                } catch (Exception ignore) {
                    logIfDebug("App_assert error network " + ignore.getLocalizedMessage());
                }
            }
            params.put("error", "error parsing revenue value");
            // The event is sent on the caller's thread while the class lock is held, before the
            // value is returned.
            mediationListener.FAdsEvent("ads_error", params, EventPriority.DEFAULT.getValue());
        }

        return valueString;
    }

    /**
     * Does nothing when either argument is null. The work runs on the given runner; unless noWait
     * is set, it first waits 50 ms on that thread. Any error, an interrupt included, is logged and
     * dropped.
     */
    public static void updateConnectionType(final Context context, final ActivityTimer handler,
                                            final boolean noWait) {
        if (handler == null || context == null) {
            return;
        }
        handler.runOnMainThread(() -> {
            try {
                if (!noWait) Thread.sleep(50);
                FAdsConnectivity.updateConnectionName(context);
            } catch (Throwable e) {
                logIfDebug("updateTypeOfConnection error: " + e.getLocalizedMessage());
            }
            // The runner takes a Kotlin function, so the lambda has to return Unit.
            return Unit.INSTANCE;
        });
    }

    /**
     * A null or empty value leaves the map unchanged.
     */
    public static void putIfNotEmpty(@NonNull Map<String, String> map,
                                     @NonNull String key, @NonNull String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    /**
     * A null value leaves the map unchanged.
     */
    public static void putLong(@NonNull Map<String, String> map,
                               @NonNull String key, @Nullable Long value) {
        if (value != null) {
            map.put(key, Long.toString(value));
        }
    }

    /**
     * Returns an empty map when the config is null or content URLs are disabled. The result is
     * unmodifiable.
     */
    @NonNull
    public static Map<String, Object> buildContentUrlParams(
            @Nullable FAdsParams adConfig
    ) {
        // isRetryEnabled is the flag parseAdConfig sets from isDisableAdContentUrl, so any value
        // other than 0 there turns these params off.
        if (adConfig == null || !adConfig.isRetryEnabled()) return Collections.emptyMap();

        String contentUrl = adConfig.getAdUnitTag();
        List<String> neighbourUrls = adConfig.getAdUnits();

        // A blank URL counts as absent; any other URL is trimmed.
        if (contentUrl == null || contentUrl.trim().isEmpty()) contentUrl = null;
        else contentUrl = contentUrl.trim();

        // The list is copied, so later changes to the config's list do not reach the returned map.
        if (neighbourUrls == null || neighbourUrls.isEmpty()) neighbourUrls = null;
        else neighbourUrls = new ArrayList<>(neighbourUrls);

        Map<String, Object> out = new HashMap<>();
        out.put("google_content_url", contentUrl);
        out.put("google_neighbouring_content_url_strings",
                neighbourUrls == null ? null : Collections.unmodifiableList(neighbourUrls));

        // Both keys are present, possibly with null values, unless both are set. In that case only
        // the content URL is kept.
        if (contentUrl != null && neighbourUrls != null) {
            out.remove("google_neighbouring_content_url_strings");
        }
        // Example: a tag with spaces around it plus a non-empty list gives one entry, the trimmed
        // tag. A blank tag plus an empty list gives both keys mapped to null.
        return Collections.unmodifiableMap(out);
    }

    /**
     * True for an http(s) URL with a host.
     */
    public static boolean isValidUrl(@Nullable String url) {
        // Blank strings are rejected before parsing, so whitespace-only input never reaches
        // java.net.URL.
        if (url == null || url.trim().isEmpty()) return false;
        try {
            java.net.URL parsed = new java.net.URL(url);
            // A string with no protocol, or with one java.net.URL does not know, throws
            // MalformedURLException and gives false. Known ones such as ftp parse but fail this
            // check.
            return ("http".equals(parsed.getProtocol()) || "https".equals(parsed.getProtocol()))
                    && !parsed.getHost().isEmpty();
        } catch (java.net.MalformedURLException e) {
            return false;
        }
    }
}
