/*
 * Turns VAST XML into a VastData for playback. resolve parses the XML unless a parsed VastDocument
 * is passed, finds the first Ad with an InLine, and takes its first Linear and the best video
 * MediaFile. It then copies the urls, duration and tracking into a new VastData. Each failing step
 * sets errorCode and errorMessage and returns false, while success clears both and publishes the
 * data through getResult. Each call replaces the last call's results, so read them right after
 * resolve.
 */
package com.dravavo.control.vast;

import android.content.Context;

import com.dravavo.entity.DravaVoItemBean;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the playable ad of a VAST document: the first InLine ad's linear creative, with the media
 * file that best fits the screen. Failures carry the VAST error codes (100, 303, 403).
 */
public class VastResolver {
    private final Context context;
    private final DravaVoItemBean.VideoExt videoExt;
    private int errorCode;
    private String errorMessage;
    private VastData result;

    public VastResolver(Context context, DravaVoItemBean.VideoExt videoExt) {
        this.context = context;
        this.videoExt = videoExt;
    }

    /** Resolves the XML; pass its already parsed document, or null to parse it here. */
    public boolean resolve(String xml, VastDocument document) {
        // Cleared up front, so getResult is null after any failure.
        result = null;
        // A given document is used as it is, and xml is then ignored.
        if (document == null) {
            document = new VastDocument();
            document.parse(xml);
        }
        Document doc = document.getResult();
        if (doc == null) {
            return fail(100, "VAST XML parsing error");
        }
        Element inLine = null;
        Element ad = null;
        NodeList ads = doc.getDocumentElement().getElementsByTagName("Ad");
        // Stops at the first Ad that holds an InLine; Ads without one before it are skipped, and
        // ad keeps the one that matched.
        for (int i = 0; i < ads.getLength() && inLine == null; i++) {
            ad = (Element) ads.item(i);
            // getElementsByTagName searches all descendants, not only children, so a nested InLine
            // also counts.
            inLine = first(ad, "InLine");
        }
        if (inLine == null) {
            return fail(303, "No InLine ad in the VAST response");
        }
        Element linear = first(inLine, "Linear");
        // A missing Linear is reported the same way as a missing usable media file.
        Element media = linear == null ? null : pickMediaFile(linear.getElementsByTagName("MediaFile"));
        if (media == null) {
            return fail(403, "No supported media file in the VAST response");
        }
        VastData data = new VastData();
        // DOM getAttribute gives an empty string for an absent attribute, so adId is never null.
        data.adId = ad.getAttribute("id");
        data.mediaUrl = text(media);
        data.mediaType = media.getAttribute("type");
        data.width = toInt(media.getAttribute("width"));
        data.height = toInt(media.getAttribute("height"));
        // A missing or malformed Duration gives 0 seconds.
        data.duration = seconds(text(first(linear, "Duration")));
        data.clickThrough = text(first(linear, "ClickThrough"));
        data.clickTrackingUrls = texts(linear, "ClickTracking");
        // Impression and Error urls come from the whole InLine; click and tracking urls come only
        // from the Linear.
        data.impressionUrls = texts(inLine, "Impression");
        data.errorUrls = texts(inLine, "Error");
        NodeList tracking = linear.getElementsByTagName("Tracking");
        for (int i = 0; i < tracking.getLength(); i++) {
            Element t = (Element) tracking.item(i);
            // Urls under the same event name append in document order, so two start trackers give
            // one key holding both.
            List<String> urls = data.trackingEvents.get(t.getAttribute("event"));
            if (urls == null) {
                urls = new ArrayList<>();
                data.trackingEvents.put(t.getAttribute("event"), urls);
            }
            urls.add(text(t));
        }
        // The VideoExt given at construction is attached unchanged.
        data.videoExt = videoExt;
        result = data;
        errorCode = 0;
        errorMessage = null;
        return true;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public VastData getResult() {
        return result;
    }

    private boolean fail(int code, String message) {
        errorCode = code;
        errorMessage = message;
        return false;
    }

    /** The video file whose width is closest to the screen's; the first video file without a context. */
    private Element pickMediaFile(NodeList files) {
        // With no context the target width is 0, so the narrowest video file is kept, and the
        // first one among equal widths.
        int screenWidth = context == null ? 0 : context.getResources().getDisplayMetrics().widthPixels;
        Element best = null;
        for (int i = 0; i < files.getLength(); i++) {
            Element f = (Element) files.item(i);
            // Only video/ types with a url count. On a 1080 px screen, widths 720 and 1280 are off
            // by 360 and 200, so 1280 is picked.
            if (!f.getAttribute("type").startsWith("video/") || text(f).isEmpty()) {
                continue;
            }
            // Only a strictly closer file replaces the current pick, so on a tie the earlier file
            // stays.
            if (best == null || Math.abs(toInt(f.getAttribute("width")) - screenWidth)
                    < Math.abs(toInt(best.getAttribute("width")) - screenWidth)) {
                best = f;
            }
        }
        return best;
    }

    private static Element first(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        // Searches all descendants in document order.
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static List<String> texts(Element parent, String tag) {
        List<String> out = new ArrayList<>();
        NodeList list = parent.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            String s = text((Element) list.item(i));
            // Blank entries are dropped, so the lists hold only non-empty urls.
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    private static String text(Element e) {
        // The trimmed text of the element and all its descendants.
        return e == null ? "" : e.getTextContent().trim();
    }

    private static int toInt(String s) {
        try {
            // Missing or non-numeric sizes read as 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm" in whole seconds; 0 if malformed. */
    private static int seconds(String duration) {
        String[] parts = duration.split(":");
        // Anything without exactly three colon-separated parts reads as 0.
        if (parts.length != 3) {
            return 0;
        }
        try {
            // 01:02:03.500 gives 3600 + 120 + 3 = 3723, with the fraction cut off.
            return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + (int) Double.parseDouble(parts[2]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
