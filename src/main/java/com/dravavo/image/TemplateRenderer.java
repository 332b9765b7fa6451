/*
 * Prepares HTML ad markup in two steps: it substitutes the macros first, then wraps a fragment in
 * a minimal page with a fixed, non-zoomable viewport.
 */
package com.dravavo.image;

import android.text.TextUtils;

import com.dravavo.entity.AlxInterstitialUIData;

public final class TemplateRenderer {

    private static final String PAGE_START = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">"
            + "<style>html,body{margin:0;padding:0;width:100%;height:100%;}</style></head><body>";
    private static final String PAGE_END = "</body></html>";

    private TemplateRenderer() {
    }

    /**
     * The page an HTML ad shows: its markup with the auction macros filled from the ad's data,
     * wrapped in a full-screen page unless it already is a whole document. Null when adm is empty.
     */
    public static String render(String adm, AlxInterstitialUIData data) {
        if (TextUtils.isEmpty(adm)) {
            return null;
        }
        // data must be non-null. Null ids become empty text, since String.replace throws on a null
        // replacement. The price prints via String.valueOf, e.g. 1.5 gives "1.5" and 2 gives
        // "2.0".
        String body = adm.replace("${AUCTION_ID}", nonNull(data.requestId))
                .replace("${AUCTION_AD_ID}", nonNull(data.adId))
                .replace("${AUCTION_PRICE}", String.valueOf(data.price));
        // The check ignores case and matches "<html" anywhere, so markup such as "<HTML lang=en>"
        // is returned unwrapped.
        if (body.toLowerCase().contains("<html")) {
            return body;
        }
        return PAGE_START + body + PAGE_END;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
