/*
 * Plain data for one interstitial. dataType picks the payload that is used: html for 1, vastData
 * for 2. The ids, price, notice urls, impression urls and click urls travel alongside it.
 */
package com.dravavo.entity;

import com.dravavo.control.vast.VastData;

import java.util.List;

/** What an interstitial shows, built from one ad of a response by InterstitialParser. */
public class AlxInterstitialUIData {
    public String requestId;
    public String adId;
    public String crid;
    public String cid;
    public double price;
    public String burl;
    public String nurl;
    public List<String> impressionUrls;
    public String deeplink;
    public List<String> clickUrls;
    /** 1: show html, 2: play vastData. */
    public int dataType;
    public String html;
    public VastData vastData;
}
