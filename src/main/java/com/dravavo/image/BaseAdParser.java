/*
 * Contract of a format parser: parseResponse reads a whole AlxResponseBean, and parseVideoExt
 * reads one ad's video settings into its bean. The public fields hold the parser's context, its
 * uiData of type T, and the error details a caller reads afterwards.
 */
package com.dravavo.image;

import android.content.Context;

import com.dravavo.entity.DravaVoItemBean;
import com.dravavo.net.lib.AlxResponseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an ad response into the UI data of one ad format. After parseResponse answers false,
 * errorCode and errorMsg say why.
 */
public abstract class BaseAdParser<T> {
    public Context context;
    public T uiData;
    public int errorCode;
    public String errorMsg;

    /** Reads the format's own video settings of one ad from its JSON. */
    public abstract void parseVideoExt(DravaVoItemBean adItemBean, JSONObject itemObject) throws JSONException;

    public abstract boolean parseResponse(AlxResponseBean response);
}
