/*
 * Converts the first ad of a server response into interstitial UI data. It copies the ad's
 * identifiers, price and tracking URLs, then branches on adType. Template ads (1) have their adm
 * rendered to HTML and get dataType 1. VAST ads (3) are parsed, then resolved with the ad's video
 * extension settings, and get dataType 2. Every failure path sets errorCode and errorMsg and
 * returns false, so callers read those fields after a false result.
 */
package com.dravavo.image;

import android.text.TextUtils;

import com.dravavo.control.vast.VastDocument;
import com.dravavo.control.vast.VastResolver;
import com.dravavo.entity.DravaVoItemBean;
import com.dravavo.entity.AlxInterstitialUIData;
import com.dravavo.net.lib.AlxResponseBean;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialParser extends BaseAdParser<AlxInterstitialUIData> {


    @Override
    public void parseVideoExt(DravaVoItemBean adItemBean, JSONObject itemObject) throws JSONException {
        // A missing "video_ext" key leaves videoExt as it was; the resolver in applyVast receives
        // that value.
        if (itemObject.has("video_ext"))
            adItemBean.videoExt = VideoExtParser.parse(itemObject.getJSONObject("video_ext"));
    }


    @Override
    public boolean parseResponse(AlxResponseBean response) {

        if (response == null || response.adList == null || response.adList.isEmpty()) {
            errorCode = 1102;
            errorMsg = "error:No fill, null response!";
            return false;
        }

        // Only the first entry is used; any further ads in the list are ignored.
        DravaVoItemBean adItemBean = (DravaVoItemBean) response.adList.get(0);
        if (adItemBean == null) {
            errorCode = 1102;
            errorMsg = "error:No fill, null response!";
            return false;
        }

        AlxInterstitialUIData interstitialUIBean = new AlxInterstitialUIData();
        // uiData is set before branching because applyTemplate writes html through uiData, which
        // must be this same object.
        this.uiData = interstitialUIBean;
        interstitialUIBean.requestId = response.requestId;

        interstitialUIBean.adId = adItemBean.adId;
        interstitialUIBean.crid = adItemBean.crid;
        interstitialUIBean.cid = adItemBean.cid;
        interstitialUIBean.price = adItemBean.price;
        interstitialUIBean.burl = adItemBean.burl;
        interstitialUIBean.nurl = adItemBean.nurl;
        interstitialUIBean.impressionUrls = adItemBean.impressionUrls;
        interstitialUIBean.deeplink = adItemBean.deeplink;
        interstitialUIBean.clickUrls = adItemBean.clickUrls;

        // Any adType other than 1 or 3 leaves dataType as constructed, and the check below then
        // reports 1104 unless that value happens to be 1 or 2.
        switch (adItemBean.adType) {
            case 3: // vast
                applyVast(interstitialUIBean, adItemBean);
                this.uiData.dataType = 2;
                break;
            case 1: // template
                applyTemplate(interstitialUIBean, adItemBean);
                this.uiData.dataType = 1;
                break;
        }

        if (uiData.dataType == 1) {
            // A template that renders to null or "" is treated as no fill (1102).
            if (TextUtils.isEmpty(uiData.html)) {
                errorCode = 1102;
                errorMsg = "error: No fill, adm is empty!";
                return false;
            }
        } else if (uiData.dataType == 2) {
            // A null vastData is the only signal here that applyVast failed.
            if (uiData.vastData == null) {
                // applyVast has already set its code (1106 or the resolver's).
                return false;
            }
        } else {
            errorCode = 1104;
            errorMsg = "data in wrong format";
            return false;

        }
        return true;
    }

    //apply template
    public final void applyTemplate(AlxInterstitialUIData interstitialUIBean, DravaVoItemBean adItemBean) {
        // parseResponse has already rejected a null item, so this guard only matters for other
        // callers.
        if (adItemBean != null) {
            uiData.html = TemplateRenderer.render(adItemBean.adm, interstitialUIBean);
        }
    }

    public final void applyVast(AlxInterstitialUIData interstitialUIBean, DravaVoItemBean adItemBean) {
        // Resetting first means a successful VAST parse leaves errorCode 0 and errorMsg null.
        errorCode = 0;
        errorMsg = null;
        VastDocument document = new VastDocument();
        document.parse(adItemBean.adm);
        // A null parse result stops with 1106 before the resolver runs, so malformed XML never
        // reaches it.
        if (document.getResult() == null) {
            errorCode = 1106;
            errorMsg = "Parse Vast Xml error";
            return;
        }

        // Resolve Vast
        VastResolver resolver = new VastResolver(context, adItemBean.videoExt);
        // The resolver works from the raw adm string again. On failure its own code and message
        // are copied, and vastData stays unset.
        if (!resolver.resolve(adItemBean.adm, null)) {
            errorCode = resolver.getErrorCode();
            errorMsg = resolver.getErrorMessage();
            return;
        }
        interstitialUIBean.vastData = resolver.getResult();
    }

}
