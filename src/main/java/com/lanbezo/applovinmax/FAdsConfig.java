/*
 * Holds the MAX module's settings as parsed from one config JSON object by fill, next to values
 * the module sets later through setters. fill is synchronized and builds cascades, segmentation
 * lists and blocked rectangles from nested arrays and objects, and it sets valid last, from the
 * three main ad units. The string maps and lists are final and are refilled in place, so a
 * reference taken from a getter still shows the contents of the latest fill. A block missing from
 * a later JSON leaves the values an earlier fill set, except for features, the three string maps
 * and the tracked activities, which are rebuilt on every fill.
 */
package com.lanbezo.applovinmax;

import com.lanbezo.admobmediation.FAdsEntry;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.mediation.adapters.BannerManualDelaysMapper;
import app.mediation.adapters.DynamicDelays;
import bannermodel.BannerCascadeFloor;
import bannermodel.BannerCascadeFloors;
import bannermodel.BannerExtraModel;
import bannermodel.BannerManualDelaysModel;
import bannermodel.BannerSize;
import cascade.Cascade;
import cascade.CascadeAdUnit;
import segmentation.AdUnitSegmentation;
import segmentation.SegmentedAdUnit;

/**
 * The MAX module's config: ad units, feature switches, banner, interstitial and rewarded
 * settings, filled from the config JSON by fill, plus the values the host and the module set at
 * run time (CCPA, log, tablet, custom values, banner sizes). Times in the JSON are seconds, here
 * milliseconds.
 */
public class FAdsConfig {
    private boolean valid;
    private boolean logEnabled;
    private boolean startupTaskEnabled;
    private String initKey = "";
    /**
     * initParams, logSettings and mediationSettings are cleared and refilled by putAll on every
     * fill, so a map taken earlier through its getter sees the new entries, and all values are
     * stored as strings.
     */
    private final Map<String, String> initParams = new HashMap<>();
    /**
     * deferredConfig and deferredConfigFlag are null, and the delay is 0, until a fill meets a
     * deferredConfig block; a later JSON without that block leaves them as they were.
     */
    private String deferredConfig;
    private String deferredConfigFlag;
    private long deferredConfigDelay;
    private String bannerAdUnit = "";
    private String interstitialAdUnit = "";
    private String rewardedAdUnit = "";
    private String otherAdUnit = "";
    private String additionalAdUnit = "";
    private String reserveAdUnit = "";
    /**
     * Null unless the adUnits block held a "fullscreen" array.
     */
    private FullscreenAdUnits fullscreenAdUnits;
    private ExtraAdUnitConfig extraAdUnitConfig;
    /**
     * Holds only the names whose JSON value was exactly 1; for example, {"a":1,"b":2} enables "a"
     * alone.
     */
    private final Set<String> features = new HashSet<>();
    /**
     * The cascade fields are null when the JSON lists no ad units, never an empty cascade, so
     * callers must handle null.
     */
    private BannerCascadeFloors bannerCascadeFloors;
    private Cascade interstitialCascade;
    private Cascade rewardedCascade;
    private BannerManualDelaysModel bannerManualDelays;
    private DynamicDelays dynamicDelays;
    private boolean disableAutoRetries;
    /**
     * CopyOnWriteArrayList lets code iterate the list handed out by the getter while fill clears
     * and refills it; an iteration keeps the snapshot it started with.
     */
    private final CopyOnWriteArrayList<BannerExtraModel> bannerExtraModels = new CopyOnWriteArrayList<>();
    /**
     * Starts empty and is replaced as a whole only when the JSON has a segmentation block.
     */
    private AdUnitSegmentation adUnitSegmentation = new AdUnitSegmentation();
    private String segment = "";
    private boolean adUnitCacheEnabled;
    /**
     * ccpaApplied comes from the JSON and may be overwritten by its setter; ccpaOptOut is only
     * ever set through its setter.
     */
    private boolean ccpaApplied;
    private boolean ccpaOptOut;
    private final Map<String, String> logSettings = new HashMap<>();
    private final Map<String, String> mediationSettings = new HashMap<>();
    /**
     * Neither banner size is read from the JSON; both come only from their setters.
     */
    private BannerSize bannerSize;
    private BannerSize pendingBannerSize;
    private int orientation;
    /**
     * 15 seconds in milliseconds, kept when the banner block has no refreshTime.
     */
    private long refreshTime = 15000L;
    private int backgroundColor;
    private boolean hardwareLayerEnabled;
    private int topBlockerSize;
    private int bottomBlockerSize;
    private int leftBlockerSize;
    private int rightBlockerSize;
    private final CopyOnWriteArrayList<FAdsEntry> blockedRectangles = new CopyOnWriteArrayList<>();
    /**
     * All delays are milliseconds, 0 when the key is absent from a block that is present.
     */
    private long interstitialStartDelay;
    private long bannerStartDelay;
    private long rewardedStartDelay;
    private long interstitialDelay;
    private int interstitialDelayMode;
    private long rewardedToInterstitialDelay;
    private long rewardedDelay;
    private final List<String> trackedActivities = new ArrayList<>();
    private boolean tablet;
    private String userId = "";
    private String customValue;
    private final Map<String, String[]> customValues = new HashMap<>();
    private int customInt;
    private String customTag;

    /** Reads every block the JSON holds; blocks it lacks keep their defaults. */
    public synchronized void fill(JSONObject json) throws org.json.JSONException {
        // A switch is on only for the value 1: "log":1 turns logging on, while "log":2 or a
        // missing key turns it off.
        logEnabled = json.optInt("log", 0) == 1;
        startupTaskEnabled = json.optInt("startupTask", 0) == 1;
        initKey = json.optString("initKey", "");
        // putAll clears the map first, so a JSON without initParams leaves it empty.
        putAll(initParams, json.optJSONObject("initParams"));
        userId = json.optString("userId", "");
        segment = json.optString("segment", "");
        ccpaApplied = json.optInt("ccpaApply", 0) == 1;
        adUnitCacheEnabled = json.optInt("adUnitCache", 0) == 1;
        JSONObject deferred = json.optJSONObject("deferredConfig");
        if (deferred != null) {
            // optString with a null fallback gives null, not "", when the key is missing.
            deferredConfig = deferred.optString("config", null);
            deferredConfigFlag = deferred.optString("flag", null);
            deferredConfigDelay = seconds(deferred, "delay", 0);
        }
        // Without an adUnits block all six unit strings keep their previous values; with the
        // block, a missing key gives "".
        JSONObject units = json.optJSONObject("adUnits");
        if (units != null) {
            bannerAdUnit = units.optString("banner", "");
            interstitialAdUnit = units.optString("interstitial", "");
            rewardedAdUnit = units.optString("rewarded", "");
            otherAdUnit = units.optString("other", "");
            additionalAdUnit = units.optString("additional", "");
            reserveAdUnit = units.optString("reserve", "");
            JSONArray fullscreen = units.optJSONArray("fullscreen");
            if (fullscreen != null) {
                // Positions 0, 1 and 2 become first, second and third; ["x"] gives "x", "" and "".
                fullscreenAdUnits = new FullscreenAdUnits(fullscreen.optString(0, ""), fullscreen.optString(1, ""),
                        fullscreen.optString(2, ""));
            }
            // Checked with has, so a JSON without "extra" keeps the earlier ExtraAdUnitConfig,
            // null at first.
            if (units.has("extra")) {
                extraAdUnitConfig = new ExtraAdUnitConfig(units.optString("extra"));
            }
        }
        features.clear();
        JSONObject featureJson = json.optJSONObject("features");
        if (featureJson != null) {
            for (String name : keys(featureJson)) {
                if (featureJson.optInt(name, 0) == 1) {
                    features.add(name);
                }
            }
        }
        JSONObject banner = json.optJSONObject("banner");
        // Called before the null check, so it also runs when the JSON has no banner block and
        // banner is null.
        BannerManualDelaysMapper.Companion.parseManualDelays(this, banner);
        if (banner != null) {
            // Uses the current refreshTime as fallback, so a missing key keeps 15000 or the value
            // of an earlier fill.
            refreshTime = seconds(banner, "refreshTime", refreshTime);
            backgroundColor = banner.optInt("backgroundColor", 0);
            hardwareLayerEnabled = banner.optInt("hardwareLayer", 0) == 1;
            bannerStartDelay = seconds(banner, "startDelay", 0);
            // The extra models and blocked rectangles are cleared only when a banner block exists;
            // otherwise the earlier entries stay.
            bannerExtraModels.clear();
            for (String adUnit : strings(banner.optJSONArray("extraAdUnits"))) {
                bannerExtraModels.add(new BannerExtraModel(adUnit));
            }
            List<BannerCascadeFloor> floors = new ArrayList<>();
            for (String adUnit : strings(banner.optJSONArray("cascadeFloors"))) {
                floors.add(new BannerCascadeFloor(adUnit));
            }
            // With no cascadeFloors entries the field becomes null, dropping floors from an
            // earlier fill.
            bannerCascadeFloors = floors.isEmpty() ? null : new BannerCascadeFloors(floors);
            JSONObject blockers = banner.optJSONObject("blockerSizes");
            if (blockers != null) {
                topBlockerSize = blockers.optInt("top", 0);
                bottomBlockerSize = blockers.optInt("bottom", 0);
                leftBlockerSize = blockers.optInt("left", 0);
                rightBlockerSize = blockers.optInt("right", 0);
            }
            blockedRectangles.clear();
            JSONArray rects = banner.optJSONArray("blockedRectangles");
            // A missing array ends the loop at once, leaving the list empty.
            for (int i = 0; rects != null && i < rects.length(); i++) {
                JSONObject rect = rects.optJSONObject(i);
                JSONArray networks = rect.optJSONArray("networks");
                // Argument order is key, networks (empty list when absent), startX, endX, startY,
                // endY.
                blockedRectangles.add(new FAdsEntry(rect.optString("key", ""), strings(networks), edge(rect, "startX"),
                        edge(rect, "endX"), edge(rect, "startY"), edge(rect, "endY")));
            }
        }
        JSONObject interstitial = json.optJSONObject("interstitial");
        if (interstitial != null) {
            interstitialDelay = seconds(interstitial, "delay", 0);
            interstitialDelayMode = interstitial.optInt("delayMode", 0);
            interstitialStartDelay = seconds(interstitial, "startDelay", 0);
            // Null when the cascade array is missing or empty.
            interstitialCascade = cascade(interstitial.optJSONArray("cascade"));
        }
        JSONObject rewarded = json.optJSONObject("rewarded");
        if (rewarded != null) {
            rewardedStartDelay = seconds(rewarded, "startDelay", 0);
            rewardedDelay = seconds(rewarded, "delay", 0);
            rewardedToInterstitialDelay = seconds(rewarded, "toInterstitialDelay", 0);
            rewardedCascade = cascade(rewarded.optJSONArray("cascade"));
        }
        JSONObject segmentation = json.optJSONObject("segmentation");
        if (segmentation != null) {
            // Lists are passed in banner, interstitial, rewarded order; a missing sub-object gives
            // an empty list for that format.
            adUnitSegmentation = new AdUnitSegmentation(segmented(segmentation.optJSONObject("banner")),
                    segmented(segmentation.optJSONObject("interstitial")), segmented(segmentation.optJSONObject("rewarded")));
        }
        putAll(logSettings, json.optJSONObject("logSettings"));
        putAll(mediationSettings, json.optJSONObject("mediationSettings"));
        trackedActivities.clear();
        // Replaced on every fill; an absent array leaves the list empty.
        trackedActivities.addAll(strings(json.optJSONArray("trackedActivities")));
        // valid is true when at least one of banner, interstitial or rewarded has a unit; only
        // "other", "additional" or "reserve" set gives false.
        valid = !(bannerAdUnit.isEmpty() && interstitialAdUnit.isEmpty() && rewardedAdUnit.isEmpty());
    }

    // An edge is {"anchor": "left"|"right"|"top"|"bottom", "offset": px}; the anchor defaults to left/top.
    private static FAdsEntry.Edge edge(JSONObject rect, String name) {
        // A rect without this edge object gets anchor "left" and offset 0; the offset is read as
        // double and narrowed to float.
        JSONObject edge = rect.optJSONObject(name);
        return new FAdsEntry.Edge(edge == null ? "left" : edge.optString("anchor", "left"),
                edge == null ? 0f : (float) edge.optDouble("offset", 0));
    }

    private static long seconds(JSONObject json, String key, long fallback) {
        // Present keys are multiplied by 1000 and truncated: 1.5 gives 1500, 0.0015 gives 1. A
        // present key that is not a number gives 0, not the fallback.
        return json.has(key) ? (long) (json.optDouble(key, 0) * 1000) : fallback;
    }

    private static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        // Copies the key iterator into a list so callers can use a for-each loop.
        json.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        // A null array yields an empty list; each element is turned into a string by optString.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i, ""));
        }
        return list;
    }

    private static void putAll(Map<String, String> target, JSONObject json) {
        // Clearing first means a missing JSON object empties the target map.
        target.clear();
        if (json != null) {
            for (String key : keys(json)) {
                target.put(key, json.optString(key));
            }
        }
    }

    private static Cascade cascade(JSONArray array) {
        List<CascadeAdUnit> units = new ArrayList<>();
        for (String adUnit : strings(array)) {
            units.add(new CascadeAdUnit(adUnit));
        }
        // Returns null rather than an empty cascade.
        return units.isEmpty() ? null : new Cascade(units);
    }

    // A segment object maps segment names to ad units.
    private static CopyOnWriteArrayList<SegmentedAdUnit> segmented(JSONObject json) {
        CopyOnWriteArrayList<SegmentedAdUnit> list = new CopyOnWriteArrayList<>();
        if (json != null) {
            for (String key : keys(json)) {
                // SegmentedAdUnit takes the ad unit (the value) first and the segment name (the
                // key) second.
                list.add(new SegmentedAdUnit(json.optString(key), key));
            }
        }
        return list;
    }

    public boolean isValid() { return valid; }
    public boolean isLogEnabled() { return logEnabled; }
    public void setLogEnabled(boolean logEnabled) { this.logEnabled = logEnabled; }
    public boolean isStartupTaskEnabled() { return startupTaskEnabled; }
    public String getInitKey() { return initKey; }
    public Map<String, String> getInitParams() { return initParams; }
    public String getDeferredConfig() { return deferredConfig; }
    public String getDeferredConfigFlag() { return deferredConfigFlag; }
    public long getDeferredConfigDelay() { return deferredConfigDelay; }
    public String getBannerAdUnit() { return bannerAdUnit; }
    public String getInterstitialAdUnit() { return interstitialAdUnit; }
    public String getRewardedAdUnit() { return rewardedAdUnit; }
    public String getOtherAdUnit() { return otherAdUnit; }
    public String getAdditionalAdUnit() { return additionalAdUnit; }
    public String getReserveAdUnit() { return reserveAdUnit; }
    public FullscreenAdUnits getFullscreenAdUnits() { return fullscreenAdUnits; }
    public ExtraAdUnitConfig getExtraAdUnitConfig() { return extraAdUnitConfig; }
    /**
     * Answers from the set built by the last fill.
     */
    public boolean isFeatureEnabled(String name) { return features.contains(name); }
    public BannerCascadeFloors getBannerCascadeFloors() { return bannerCascadeFloors; }
    public Cascade getInterstitialCascade() { return interstitialCascade; }
    public Cascade getRewardedCascade() { return rewardedCascade; }
    public BannerManualDelaysModel getBannerManualDelays() { return bannerManualDelays; }
    public void setBannerManualDelays(BannerManualDelaysModel delays) { this.bannerManualDelays = delays; }
    public DynamicDelays getDynamicDelays() { return dynamicDelays; }
    public void setDynamicDelays(DynamicDelays dynamicDelays) { this.dynamicDelays = dynamicDelays; }
    public boolean isDisableAutoRetries() { return disableAutoRetries; }
    public void setDisableAutoRetries(boolean disableAutoRetries) { this.disableAutoRetries = disableAutoRetries; }
    public CopyOnWriteArrayList<BannerExtraModel> getBannerExtraModels() { return bannerExtraModels; }
    public AdUnitSegmentation getAdUnitSegmentation() { return adUnitSegmentation; }
    public String getSegment() { return segment; }
    public boolean isAdUnitCacheEnabled() { return adUnitCacheEnabled; }
    public boolean isCcpaApplied() { return ccpaApplied; }
    public void setCcpaApplied(boolean ccpaApplied) { this.ccpaApplied = ccpaApplied; }
    public boolean isCcpaOptOut() { return ccpaOptOut; }
    public void setCcpaOptOut(boolean ccpaOptOut) { this.ccpaOptOut = ccpaOptOut; }
    public Map<String, String> getLogSettings() { return logSettings; }
    public Map<String, String> getMediationSettings() { return mediationSettings; }
    public BannerSize getBannerSize() { return bannerSize; }
    public void setBannerSize(BannerSize bannerSize) { this.bannerSize = bannerSize; }
    public BannerSize getPendingBannerSize() { return pendingBannerSize; }
    public void setPendingBannerSize(BannerSize pendingBannerSize) { this.pendingBannerSize = pendingBannerSize; }
    public int getOrientation() { return orientation; }
    public void setOrientation(int orientation) { this.orientation = orientation; }
    public long getRefreshTime() { return refreshTime; }
    public int getBackgroundColor() { return backgroundColor; }
    public boolean isHardwareLayerEnabled() { return hardwareLayerEnabled; }
    public int getTopBlockerSize() { return topBlockerSize; }
    public int getBottomBlockerSize() { return bottomBlockerSize; }
    public int getLeftBlockerSize() { return leftBlockerSize; }
    public int getRightBlockerSize() { return rightBlockerSize; }
    public CopyOnWriteArrayList<FAdsEntry> getBlockedRectangles() { return blockedRectangles; }
    public long getInterstitialStartDelay() { return interstitialStartDelay; }
    public long getBannerStartDelay() { return bannerStartDelay; }
    public long getRewardedStartDelay() { return rewardedStartDelay; }
    public long getInterstitialDelay() { return interstitialDelay; }
    public int getInterstitialDelayMode() { return interstitialDelayMode; }
    public long getRewardedDelay() { return rewardedDelay; }
    public long getRewardedToInterstitialDelay() { return rewardedToInterstitialDelay; }
    /**
     * A read-only view of the live list, so it changes when fill refills it.
     */
    public List<String> getTrackedActivities() { return Collections.unmodifiableList(trackedActivities); }
    public boolean isTablet() { return tablet; }
    public void setTablet(boolean tablet) { this.tablet = tablet; }
    public String getUserId() { return userId; }
    public void setCustomValue(String customValue) { this.customValue = customValue; }
    /**
     * The varargs array is stored as given; a later call with the same key replaces it.
     */
    public void setCustomValues(String key, String... values) { customValues.put(key, values); }
    public void setCustomInt(int customInt) { this.customInt = customInt; }
    public void setCustomTag(String customTag) { this.customTag = customTag; }

    /** The first, second and third fullscreen ad units, tried in that order by the fast waterfall. */
    public static final class FullscreenAdUnits {
        private final String first;
        private final String second;
        private final String third;

        /**
         * Only fill creates these, from the fullscreen array.
         */
        FullscreenAdUnits(String first, String second, String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        public String getFirstAdUnit() { return first; }
        public String getSecondAdUnit() { return second; }
        public String getThirdAdUnit() { return third; }
    }

    /** The extra waterfall's ad unit for fullscreen formats. */
    public static final class ExtraAdUnitConfig {
        private final String adUnit;

        ExtraAdUnitConfig(String adUnit) {
            this.adUnit = adUnit;
        }

        public String getAdUnit() { return adUnit; }
    }
}
