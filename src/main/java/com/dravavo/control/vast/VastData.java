/*
 * A plain result holder that VastResolver fills from the first InLine ad. It holds the media
 * file's url, type and size, the duration, the click and report urls, and the tracking urls
 * grouped by event name. The lists start empty, not null, and trackingEvents keeps events in
 * document order.
 */
package com.dravavo.control.vast;

import com.dravavo.entity.DravaVoItemBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The playable part of a VAST ad: one media file and the urls to report to. */
public class VastData {
    public String adId;
    public String mediaUrl;
    public String mediaType;
    public int width;
    public int height;
    /** Duration in seconds. */
    public int duration;
    public String clickThrough;
    public List<String> clickTrackingUrls = new ArrayList<>();
    public List<String> impressionUrls = new ArrayList<>();
    public List<String> errorUrls = new ArrayList<>();
    /** Tracking urls by event name (start, firstQuartile, midpoint, thirdQuartile, complete...). */
    public Map<String, List<String>> trackingEvents = new LinkedHashMap<>();
    public DravaVoItemBean.VideoExt videoExt;

}
