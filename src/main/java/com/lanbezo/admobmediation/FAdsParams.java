/*
 * Holds one mutable set of mediation settings: ad unit ids per format, load and show delays,
 * per-format float thresholds and double values, consent and test-failure flags, tag maps, and the
 * banner and interstitial objects. Plain fields are package-private, so code in the same package
 * can read or assign them directly as well as through the accessors. Flags that live in atomics
 * can be read and written from any thread one at a time. Only the banner size and the ad unit tag
 * and units are both written and read under this instance's lock, and the user id is written under
 * it. Two methods also write static state in network.NetworkNameResolver.
 */
package com.lanbezo.admobmediation;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the mediation configuration parameters.
 */
public class FAdsParams {
    public static final long ZERO_LONG = 0L;
    /**
     * These defaults seed delayInterstitial, delayRewarded, bannerShowTime, eventAssertTimeout and
     * bannerDelayLoad at construction. The matching setters store any long with no range check, so
     * zero or negative values pass straight through.
     */
    protected static final long DEFAULT_INTERSTITIAL_DELAY = 1000;
    protected static final long DEFAULT_REWARDED_DELAY = 1000;
    protected static final long DEFAULT_BANNER_SHOW_TIME = 15000;
    protected static final long DEFAULT_EVENT_ASSERT_TIMEOUT = 7000;
    public static final long DEFAULT_BANNER_DELAY = 5000;
    /**
     * Ad unit ids start as the empty string, not null, so getters return "" until a setter runs;
     * the setters do not reject null.
     */
    String adUnitBanner = "";
    String adUnitInterstitial = "";
    String adUnitRewarded = "";
    /**
     * The primitive delays sit beside the boxed interstitialDelayLong and rewardedDelayLong
     * further down; the two sets are separate fields and neither updates the other.
     */
    long delayInterstitial = DEFAULT_INTERSTITIAL_DELAY;
    long delayRewarded = DEFAULT_REWARDED_DELAY;
    long bannerDelayLoad = DEFAULT_BANNER_DELAY;
    long bannerShowTime = DEFAULT_BANNER_SHOW_TIME;
    boolean bannerShowTimeExt = false;
    /**
     * Both parameter objects are created eagerly and are public, so any caller can replace them;
     * the annotation alone does not stop a null assignment.
     */
    @NonNull
    public FAdsPrimaryParams primaryParams = new FAdsPrimaryParams();
    @NonNull
    public FAdsSecondaryParams secondaryParams = new FAdsSecondaryParams();


    /**
     * The waterfall and request thresholds start at 0f and are only changed through their setters
     * or by direct package access.
     */
    float bannerLongWaterfall = 0f;
    float interstitialLongWaterfall = 0f;
    float rewardedLongWaterfall = 0f;
    float bannerLongRequest = 0f;
    float interstitialLongRequest = 0f;
    float rewardedLongRequest = 0f;
    /**
     * setFAdsBannerSize and getBannerSizeSafe both synchronize on this instance, so a reader sees
     * either the old or the new size object.
     */
    @Nullable
    private FAdsBannerSize fAdsBannerSize;
    /**
     * init is exposed as isInitialized, and log as isLog; both are plain booleans with no
     * synchronization.
     */
    boolean init;
    boolean log;
    /**
     * isTablet starts false and is read and written only through its atomic get and set.
     */
    private final AtomicBoolean isTablet = new AtomicBoolean();
    boolean ccpaOptOut = false;
    boolean ccpaApply = false;
    /**
     * Written by the synchronized setUserId; null is allowed and is the initial value.
     */
    @Nullable
    String userId;
    boolean hardwareAcceleration = false;

    /**
     * Each value field starts at -1, so a reader sees -1 until the matching setter has stored
     * something else; 0 is a storable value distinct from that start.
     */
    private double bannerValue = -1;
    private double interstitialValue = -1;
    private double rewardedValue = -1;
    private double bannerExtraValue = -1;
    private double interstitialExtraValue = -1;


    private double rewardedExtraValue = -1;
    /**
     * active starts true and is changed only by setActive.
     */
    private boolean active = true;
    /**
     * Both flags start false.
     */
    private final AtomicBoolean shouldRewardFallback = new AtomicBoolean(false);
    private final AtomicBoolean shouldDisableConsentInitSdk = new AtomicBoolean(false);

    /**
     * Starts as "" but the setter accepts null, which is why the getter is marked nullable.
     */
    private String pubmaticAppStoreUrl = "";

    private final AtomicBoolean isLtvReportingEnabled = new AtomicBoolean();
    private final AtomicBoolean interstitialLoaded = new AtomicBoolean();
    /**
     * Adaptive banner and auto-load start enabled, unlike most other atomic flags here, which
     * start false.
     */
    private final AtomicBoolean enableAdaptiveBanner = new AtomicBoolean(true);
    private final AtomicBoolean autoLoadEnabled = new AtomicBoolean(true);
    /**
     * The colour starts at 0 and holds whatever int setBannerBackgroundColor last stored.
     */
    private final AtomicInteger bannerBackgroundColor = new AtomicInteger();
    private final AtomicBoolean interstitialTestFailToPlay = new AtomicBoolean();
    private final AtomicBoolean interstitialTestFailToShow = new AtomicBoolean();

    /**
     * Returns the same object as the public primaryParams field.
     */
    @NonNull
    private FAdsPrimaryParams getPrimaryParams() {
        return primaryParams;
    }

    private final AtomicBoolean paused = new AtomicBoolean();
    /**
     * rewardedTestFailToPlay is declared further down; a method body may use a later field because
     * all field initializers have run before any instance method can be called.
     */
    public boolean isRewardedTestFailToPlay() {
        return rewardedTestFailToPlay.get();
    }

    public boolean isRewardedTestFailToShow() {
        return rewardedTestFailToShow.get();
    }

    public boolean isShouldDisableConsentInitSDK() {
        return shouldDisableConsentInitSdk.get();
    }

    public boolean isShouldRewardFallback() {
        return shouldRewardFallback.get();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isTablet() {
        return isTablet.get();
    }

    public boolean isImmediatelyEventsEnabled() {
        return isImmediatelyEvents.get();
    }

    /**
     * Returns the live map held by this object, so changes a caller makes show up here and in
     * later getInterstitialMap calls.
     */
    public HashMap<String, HashMap<String, String>> getInterstitialMap() {
        return interstitialMap;
    }

    public boolean isInterstitialLoaded() {
        return interstitialLoaded.get();
    }

    public void setPaused(boolean paused) {
        this.paused.set(paused);
    }

    public boolean isLtvReportingEnabled() {
        return isLtvReportingEnabled.get();
    }

    /**
     * Writes logEnabled, which is what isEventAssert returns; isLog reads the separate log field
     * set by setLog, so the two flags move independently.
     */
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * Null until setInterstitialDelayLong stores a value, which lets a caller tell "not set" apart
     * from any real delay.
     */
    @Nullable
    public Long getInterstitialDelayLong() {
        return interstitialDelayLong;
    }

    public void setInterstitialLoaded(boolean loaded) {
        this.interstitialLoaded.set(loaded);
    }

    public void setLtvReportingEnabled(boolean enabled) {
        this.isLtvReportingEnabled.set(enabled);
    }

    public float getInterstitialLongRequest() {
        return interstitialLongRequest;
    }

    public boolean isMappingNetworkNames() {
        return isMappingNetworkNames.get();
    }

    /**
     * The atomic flag and the resolver are written one after the other, not as one step. The field
     * starts true, but nothing here passes that initial value to the resolver; only a call to this
     * method does.
     */
    public void setMappingNetworkNames(boolean mapping) {
        this.isMappingNetworkNames.set(mapping);
        // Keep the network name resolver in sync with this flag
        network.NetworkNameResolver.setMappingEnabled(mapping);
    }

    /**
     * Null until setCustomList stores a list; the stored reference is returned as is.
     */
    public CopyOnWriteArrayList<String> getCustomList() {
        return customList;
    }

    public void setEnableAdaptiveBanner(boolean enabled) {
        this.enableAdaptiveBanner.set(enabled);
    }

    public final void setRewardedTestFailToPlay(boolean enabled) {
        this.rewardedTestFailToPlay.set(enabled);
    }

    public double getBannerExtraValue() {
        return bannerExtraValue;
    }

    public float getBannerLongWaterfall() {
        return bannerLongWaterfall;
    }

    public void setRewardedDelayLong(@Nullable Long rewardedDelayLong) {
        this.rewardedDelayLong = rewardedDelayLong;
    }

    public double getRewardedValue() {
        return rewardedValue;
    }

    public void setBannerValue(double bannerValue) {
        this.bannerValue = bannerValue;
    }

    public double getInterstitialValue() {
        return interstitialValue;
    }

    public double getBannerValue() {
        return bannerValue;
    }

    public void setInterstitialDelayLong(@Nullable Long interstitialDelayLong) {
        this.interstitialDelayLong = interstitialDelayLong;
    }

    public boolean isRetryEnabled() {
        return retryEnabled.get();
    }

    public void setTablet(boolean tablet) {
        this.isTablet.set(tablet);
    }

    public boolean isAutoLoadEnabled() {
        return autoLoadEnabled.get();
    }

    @Nullable
    private ads.AdsConfig adsConfig;
    /**
     * The delay arrays are null until set, and the getter hands back the stored array itself, so
     * edits to its elements change what later readers see.
     */
    public long[] getInterstitialDelays() {
        return interstitialDelays;
    }

    @Nullable
    public String getPubmaticAppStoreUrl() {
        return pubmaticAppStoreUrl;
    }

    public HashMap<String, HashMap<String, String>> getRewardedMap() {
        return rewardedMap;
    }

    public float getRewardedLongRequest() {
        return rewardedLongRequest;
    }

    public float getRewardedLongWaterfall() {
        return rewardedLongWaterfall;
    }

    public long[] getRewardedDelays() {
        return rewardedDelays;
    }

    public long getDelayInterstitial() {
        return delayInterstitial;
    }

    public void setCcpaApply(boolean ccpaApply) {
        this.ccpaApply = ccpaApply;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    /** Returns the ads.AdsConfig stored by setAdsConfig. */
    @Nullable
    public ads.AdsConfig getAdsConfig() {
        return adsConfig;
    }

    /**
     * Returns 0 until setBannerBackgroundColor has run.
     */
    public int getBannerBackgroundColor() {
        return bannerBackgroundColor.get();
    }

    /**
     * Starts as "" and holds whatever setConfigTag last stored, null included.
     */
    @Nullable
    public String getConfigTag() {
        return configTag;
    }

    public boolean isPaused() {
        return this.paused.get();
    }

    public long getDelayRewarded() {
        return delayRewarded;
    }

    public boolean isBannerShowTimeExt() {
        return bannerShowTimeExt;
    }

    public boolean isCcpaApply() {
        return ccpaApply;
    }

    public void setPreloadEnabled(boolean enabled) {
        this.preloadEnabled.set(enabled);
    }

    public boolean isCcpaOptOut() {
        return ccpaOptOut;
    }

    public void setImmediatelyEvents(boolean immediately) {
        this.isImmediatelyEvents.set(immediately);
    }

    public float getInterstitialLongWaterfall() {
        return interstitialLongWaterfall;
    }

    public  void setShouldDisableConsentInitSDK(boolean disable) {
        this.shouldDisableConsentInitSdk.set(disable);
    }

    public final void setInterstitialTestFailToPlay(boolean enabled) {
        this.interstitialTestFailToPlay.set(enabled);
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled.get();
    }

    /**
     * Backed by logEnabled from setLogEnabled, not by the log field.
     */
    public boolean isEventAssert() {
        return logEnabled;
    }

    public double getInterstitialExtraValue() {
        return interstitialExtraValue;
    }

    @Nullable
    public Long getRewardedDelayLong() {
        return rewardedDelayLong;
    }

    @Nullable
    public synchronized FAdsBannerSize getBannerSizeSafe() {
        return this.fAdsBannerSize;
    }

    /**
     * Lists most scalar settings, reading atomics through get or their accessors, but leaves out
     * the tag maps, delay arrays, value doubles, parameter objects, config tag and colour. A null
     * userId prints inside the quotes, giving userId='null'.
     */
    @NonNull
    @Override
    public String toString() {
        return "FAdsParams{adUnitBanner='"
                + adUnitBanner + '\''
                + ", adUnitInterstitial='"
                + adUnitInterstitial + '\''
                + ", adUnitRewarded='"
                + adUnitRewarded + '\''
                + ", delayInterstitial="
                + delayInterstitial
                + ", delayRewarded="
                + delayRewarded
                + ", bannerDelayLoad="
                + bannerDelayLoad
                + ", bannerShowTime="
                + bannerShowTime
                + ", bannerShowTimeExt="
                + bannerShowTimeExt
                + ", bannerLongWaterfall="
                + bannerLongWaterfall
                + ", isEnableAdaptiveBanner="
                + isEnableAdaptiveBanner()
                + ", interstitialLongWaterfall="
                + interstitialLongWaterfall
                + ", rewardedLongWaterfall="
                + rewardedLongWaterfall
                + ", bannerLongRequest="
                + bannerLongRequest
                + ", interstitialLongRequest="
                + interstitialLongRequest
                + ", rewardedLongRequest="
                + rewardedLongRequest
                + ", fAdsBannerSize="
                + fAdsBannerSize
                + ", init="
                + init
                + ", isTablet="
                + isTablet.get()
                + ", log="
                + log
                + ", ccpaOptOut="
                + ccpaOptOut
                + ", ccpaApply="
                + ccpaApply
                + ", userId='"
                + userId + '\''
                + ", hardwareAcceleration="
                + hardwareAcceleration
                + ", isShouldRewardFallback="
                + isShouldRewardFallback()
                + ", isEventAssert="
                + isEventAssert()
                + ", isShouldDisableConsentInitSDK="
                + isShouldDisableConsentInitSDK()
                + ", isLtvReportingEnabled="
                + isLtvReportingEnabled.get()
                + ", isImmediatelyEvents="
                + isImmediatelyEvents.get()
                + ", isMappingNetworkNames="
                + isMappingNetworkNames.get()
                + ", pubmaticAppStoreUrl='"
                + pubmaticAppStoreUrl + '\''
                + '}';
    }

    /**
     * Tracking starts false, unlike retry, reload and preload, which start true.
     */
    public boolean isTrackingEnabled() {
        return trackingEnabled.get();
    }

    public void setBannerExtraValue(double bannerExtraValue) {
        this.bannerExtraValue = bannerExtraValue;
    }

    public boolean isEnableAdaptiveBanner() {
        return enableAdaptiveBanner.get();
    }


    public boolean isHardwareAcceleration() {
        return hardwareAcceleration;
    }

    /**
     * Starts at -1 and is changed only by setAdaptiveBannerFlag.
     */
    public double getAdaptiveBannerFlag() {
        return adaptiveBannerFlag;
    }

    /**
     * Reads the init field that setInit writes; nothing else in this class sets it.
     */
    public boolean isInitialized() {
        return init;
    }


    public long getBannerShowTime() {
        return bannerShowTime;
    }

    public boolean isInterstitialTestFailToPlay() {
        return interstitialTestFailToPlay.get();
    }

    public boolean isInterstitialTestFailToShow() {
        return interstitialTestFailToShow.get();
    }

    public boolean isLog() {
        return log;
    }
    /**
     * Each outer key maps to its own inner map of string pairs. addBannerMap merges with putAll,
     * so an outer key already present is replaced whole: adding {"a": {"x": "1"}} over {"a": {"y":
     * "2"}} leaves "a" with only x, not both.
     */
    HashMap<String,HashMap<String,String>> bannerMap = new HashMap<>();


    public HashMap<String, HashMap<String, String>> getBannerMap() {
        return bannerMap;
    }
    /**
     * setBannerDelays and the other delay setters store the caller's array reference, so later
     * edits to that array by the caller are visible here.
     */
    long[] bannerDelays = null;
    long[] interstitialDelays = null;
    long[] rewardedDelays = null;

    public void setRewardedValue(double rewardedValue) {
        this.rewardedValue = rewardedValue;
    }

    public void setAutoLoadEnabled(boolean enabled) {
        this.autoLoadEnabled.set(enabled);
    }



    public long getBannerDelayLoad() {
        return bannerDelayLoad;
    }

    public float getBannerLongRequest() {
        return bannerLongRequest;
    }

    public void setInterstitialValue(double interstitialValue) {
        this.interstitialValue = interstitialValue;
    }

    @Nullable
    public com.lanbezo.admobmediation.interstitial.FAdsInterstitial getSecondaryInterstitial() {
        return secondaryInterstitial;
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    public final void setRewardedTestFailToShow(boolean enabled) {
        this.rewardedTestFailToShow.set(enabled);
    }

    public void setInterstitialExtraValue(double interstitialExtraValue) {
        this.interstitialExtraValue = interstitialExtraValue;
    }

    public double getRewardedExtraValue() {
        return rewardedExtraValue;
    }

    public void setRewardedExtraValue(double rewardedExtraValue) {
        this.rewardedExtraValue = rewardedExtraValue;
    }

    /**
     * Returns 7000 until setEventAssertTimeout stores another value.
     */
    public long getEventAssertTimeout() {
        return eventAssertTimeout.get();
    }

    public void setTrackingEnabled(boolean enabled) {
        this.trackingEnabled.set(enabled);
    }

    public void setAdUnitInterstitial(String adUnitInterstitial) {
        this.adUnitInterstitial = adUnitInterstitial;
    }

    public void setRetryEnabled(boolean enabled) {
        this.retryEnabled.set(enabled);
    }

    /**
     * Null until setRewardFallbackList stores a list.
     */
    @Nullable
    public ArrayList<String> getRewardFallbackList() {
        return rewardFallbackList;
    }

    private final AtomicBoolean rewardedTestFailToPlay = new AtomicBoolean();
    private final AtomicBoolean rewardedTestFailToShow = new AtomicBoolean();
    @Nullable
    private ArrayList<String> rewardFallbackList;
    /**
     * Kept apart from log: setLogEnabled writes this field and isEventAssert reads it.
     */
    private boolean logEnabled = false;
    private  String configTag = "";
    private final AtomicBoolean isImmediatelyEvents = new AtomicBoolean();
    private  final AtomicBoolean preloadEnabled = new AtomicBoolean(true);
    private final AtomicBoolean isMappingNetworkNames = new AtomicBoolean(true);

    /**
     * The tag maps are plain HashMaps with no locking, and their add methods merge rather than
     * replace the whole map.
     */
    HashMap<String,HashMap<String,String>> interstitialMap = new HashMap<>();
    HashMap<String,HashMap<String,String>> rewardedMap = new HashMap<>();


    private final AtomicBoolean trackingEnabled = new AtomicBoolean();

    /**
     * Retry starts enabled; the default event-assert timeout is the constant above.
     */
    private final AtomicBoolean retryEnabled = new AtomicBoolean(true);
    private final AtomicLong eventAssertTimeout = new AtomicLong(DEFAULT_EVENT_ASSERT_TIMEOUT);

    private double adaptiveBannerFlag = -1;

    private final AtomicBoolean reloadEnabled = new AtomicBoolean(true);

    /**
     * Null until setCustomList runs.
     */
    private CopyOnWriteArrayList<String> customList = null;

    @Nullable
    public CopyOnWriteArrayList<FAdsEntry> getEntryList() {
        return entryList;
    }

    /**
     * Null until setEntryList stores a list; the getter returns that same list.
     */
    @Nullable
    private CopyOnWriteArrayList<FAdsEntry> entryList = null;

    public long[] getBannerDelays() {
        return bannerDelays;
    }

    @Nullable
    private com.lanbezo.admobmediation.banner.FAdsBannerConfig bannerConfig = null;

    /**
     * Both interstitial slots start null and are filled only through their setters.
     */
    @Nullable
    private com.lanbezo.admobmediation.interstitial.FAdsInterstitial primaryInterstitial = null;

    @Nullable
    private com.lanbezo.admobmediation.interstitial.FAdsInterstitial secondaryInterstitial = null;

    /**
     * The boxed delays start null.
     */
    @Nullable
    private Long interstitialDelayLong = null;

    @Nullable
    private Long rewardedDelayLong = null;

    @Nullable
    public com.lanbezo.admobmediation.banner.FAdsBannerConfig getBannerConfig() {
        return bannerConfig;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public void setShouldRewardFallback(boolean fallback) {
        this.shouldRewardFallback.set(fallback);
    }

    public final void setInterstitialTestFailToShow(boolean enabled) {
        interstitialTestFailToShow.set(enabled);
    }

    public String getAdUnitBanner() {
        return adUnitBanner;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getAdUnitInterstitial() {
        return adUnitInterstitial;
    }

    @Nullable
    public com.lanbezo.admobmediation.interstitial.FAdsInterstitial getPrimaryInterstitial() {
        return primaryInterstitial;
    }

    public String getAdUnitRewarded() {
        return adUnitRewarded;
    }

    public void setAdUnitBanner(String adUnitBanner) {
        this.adUnitBanner = adUnitBanner;
    }

    public void setHardwareAcceleration(boolean hardwareAcceleration) {
        this.hardwareAcceleration = hardwareAcceleration;
    }

    public synchronized void setFAdsBannerSize(@Nullable FAdsBannerSize bannerSize) {
        this.fAdsBannerSize = bannerSize;
    }

    public void setRewardedDelays(long[] rewardedDelays) {
        this.rewardedDelays = rewardedDelays;
    }

    public void setCcpaOptOut(boolean ccpaOptOut) {
        this.ccpaOptOut = ccpaOptOut;
    }

    public void setRewardedLongRequest(float rewardedLongRequest) {
        this.rewardedLongRequest = rewardedLongRequest;
    }

    public void setRewardedLongWaterfall(float rewardedLongWaterfall) {
        this.rewardedLongWaterfall = rewardedLongWaterfall;
    }

    public void setInterstitialDelays(long[] interstitialDelays) {
        this.interstitialDelays = interstitialDelays;
    }

    public void setBannerDelays(long[] bannerDelays) {
        this.bannerDelays = bannerDelays;
    }

    public void setDelayInterstitial(long delayInterstitial) {
        this.delayInterstitial = delayInterstitial;
    }

    public void setAdUnitRewarded(String adUnitRewarded) {
        this.adUnitRewarded = adUnitRewarded;
    }

    public void setConfigTag(String configTag) {
        this.configTag = configTag;
    }

    public void setPubmaticAppStoreUrl(@Nullable String pubmaticAppStoreUrl) {
        this.pubmaticAppStoreUrl = pubmaticAppStoreUrl;
    }

    public void setBannerShowTimeExt(boolean bannerShowTimeExt) {
        this.bannerShowTimeExt = bannerShowTimeExt;
    }

    public void setBannerDelayLoad(long bannerDelayLoad) {
        this.bannerDelayLoad = bannerDelayLoad;
    }

    public void setInterstitialLongRequest(float interstitialLongRequest) {
        this.interstitialLongRequest = interstitialLongRequest;
    }

    public void setDelayRewarded(long delayRewarded) {
        this.delayRewarded = delayRewarded;
    }

    public void setEventAssertTimeout(long timeout) {
        this.eventAssertTimeout.set(timeout);
    }

    public void setBannerShowTime(long bannerShowTime) {
        this.bannerShowTime = bannerShowTime;
    }

    public void setBannerLongRequest(float bannerLongRequest) {
        this.bannerLongRequest = bannerLongRequest;
    }

    /**
     * Merges into the existing map with putAll; passing a null map throws NullPointerException.
     */
    public void addRewardedMap(HashMap<String,HashMap<String,String>> rewardedMap) {
        this.rewardedMap.putAll(rewardedMap);
    }

    public void setInterstitialLongWaterfall(float interstitialLongWaterfall) {
        this.interstitialLongWaterfall = interstitialLongWaterfall;
    }

    public void setBannerLongWaterfall(float bannerLongWaterfall) {
        this.bannerLongWaterfall = bannerLongWaterfall;
    }

    public void addBannerMap(HashMap<String,HashMap<String,String>> bannerMap) {
        this.bannerMap.putAll(bannerMap);
    }

    /**
     * Returns null when no units were given; otherwise the fixed-size list from Arrays.asList,
     * which cannot grow or shrink and reflects later writes to the array it was built from.
     */
    @Nullable
    public List<String> getAdUnits() {
        return adUnits;
    }

    /**
     * Only forwards the names to the static resolver; nothing is stored on this instance.
     */
    public void applyAdSourceNames(HashMap<String, String> map){
        network.NetworkNameResolver.setNames(map);
    }

    public void addInterstitialMap(HashMap<String,HashMap<String,String>> interstitialMap) {
        this.interstitialMap.putAll(interstitialMap);
    }

    public void setBannerBackgroundColor(int color) {
        this.bannerBackgroundColor.set(color);
    }

    public void setAdaptiveBannerFlag(double adaptiveBannerFlag) {
        this.adaptiveBannerFlag = adaptiveBannerFlag;
    }

    public void setCustomList(CopyOnWriteArrayList<String> customList) {
        this.customList = customList;
    }

    public void setEntryList(CopyOnWriteArrayList<FAdsEntry> entryList) {
        this.entryList = entryList;
    }

    public boolean isReloadEnabled() {
        return this.reloadEnabled.get();
    }

    @Nullable
    public String getAdUnitTag() {
        return adUnitTag;
    }

    public void setSecondaryInterstitial(@Nullable com.lanbezo.admobmediation.interstitial.FAdsInterstitial secondaryInterstitial) {
        this.secondaryInterstitial = secondaryInterstitial;
    }

    public void setReloadEnabled(boolean enabled) {
        this.reloadEnabled.set(enabled);
    }


    @Nullable
    private String adUnitTag;
    @Nullable
    private List<String> adUnits;

    /**
     * Empty or null units become a null list rather than an empty one. For example,
     * setAdUnitTagAndUnits("t") gives an empty varargs array, so adUnits is null, while
     * setAdUnitTagAndUnits("t", "a", "b") stores the list [a, b]. The tag is stored in both cases.
     */
    public synchronized void setAdUnitTagAndUnits(@Nullable String adUnitTag, @Nullable String ... adUnits) {
        this.adUnitTag = adUnitTag;
        this.adUnits = null == adUnits || 0 >= adUnits.length ? null : Arrays.asList(adUnits);
    }

    public void setBannerConfig(@Nullable com.lanbezo.admobmediation.banner.FAdsBannerConfig bannerConfig) {
        this.bannerConfig = bannerConfig;
    }

    public void setPrimaryInterstitial(@Nullable com.lanbezo.admobmediation.interstitial.FAdsInterstitial primaryInterstitial) {
        this.primaryInterstitial = primaryInterstitial;
    }

    public void setRewardFallbackList(ArrayList<String> rewardFallbackList) {
        this.rewardFallbackList = rewardFallbackList;
    }

    public void setAdsConfig(@Nullable ads.AdsConfig adsConfig) {
        this.adsConfig = adsConfig;
    }

    public synchronized void setUserId(@Nullable String userId) {
        this.userId = userId;
    }

    /**
     * Single banner view starts true; the other three flags start false.
     */
    private boolean singleBannerView = true;
    private boolean adaptiveBannerFromUser = false;
    private boolean limitedDataUse = false;
    private boolean consentFormEnabled = false;
    /**
     * Both timeouts start at 0.
     */
    private long initTimeout = 0L;
    private long loadTimeout = 0L;

    public boolean isSingleBannerView() {
        return singleBannerView;
    }

    public void setSingleBannerView(boolean singleBannerView) {
        this.singleBannerView = singleBannerView;
    }

    public boolean isAdaptiveBannerFromUser() {
        return adaptiveBannerFromUser;
    }

    public boolean isLimitedDataUse() {
        return limitedDataUse;
    }

    public boolean isConsentFormEnabled() {
        return consentFormEnabled;
    }

    /**
     * Stores the value with no range check.
     */
    public void setInitTimeout(long initTimeout) {
        this.initTimeout = initTimeout;
    }

    /**
     * Stores the value as given; zero, the initial value, is accepted like any other.
     */
    public void setLoadTimeout(long loadTimeout) {
        this.loadTimeout = loadTimeout;
    }
}
