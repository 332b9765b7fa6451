/*
 * Plain holder for one ad as the response gives it: markup, ids, price, notice and tracking urls,
 * and an optional nested VideoExt.
 */
package com.dravavo.entity;

import java.util.List;

/** One ad of an ad response. */
public class DravaVoItemBean {
    /** 1: HTML template ad, 3: VAST video ad. */
    public int adType;
    /** The ad markup: HTML for adType 1, VAST XML for adType 3. */
    public String adm;
    public String adId;
    public String crid;
    public String cid;
    public double price;
    public String burl;
    public String nurl;
    public List<String> impressionUrls;
    public String deeplink;
    public List<String> clickUrls;
    /**
     * Null unless a parser fills it, for example with VideoExtParser.parse, so readers of a
     * non-video ad must expect null.
     */
    public VideoExt videoExt;

    /** Playback settings of a video ad, from the response's "video_ext". */
    public static class VideoExt {
        public boolean mute;
        public boolean skip;
        /** Seconds after which the video may be skipped. */
        public int skipAfter;
    }
}
