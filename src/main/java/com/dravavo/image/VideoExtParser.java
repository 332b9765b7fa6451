/*
 * Reads video_ext with opt getters, so absent or mistyped keys give defaults instead of
 * exceptions; json itself must be non-null.
 */
package com.dravavo.image;

import com.dravavo.entity.DravaVoItemBean;

import org.json.JSONObject;

public final class VideoExtParser {

    private VideoExtParser() {
    }

    /** Reads {"mute":bool, "skip":bool, "skipafter":seconds}; absent keys read as false/0. */
    public static DravaVoItemBean.VideoExt parse(JSONObject json) {
        DravaVoItemBean.VideoExt ext = new DravaVoItemBean.VideoExt();
        ext.mute = json.optBoolean("mute");
        ext.skip = json.optBoolean("skip");
        // Numbers given as strings or decimals also work, e.g. "5" or 5.9 both give 5.
        ext.skipAfter = json.optInt("skipafter");
        return ext;
    }
}
