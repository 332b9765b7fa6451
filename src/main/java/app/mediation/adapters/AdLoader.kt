/*
 * Declares the header-bid step on an AdMob request builder: loadBid answers through the callback
 * with that builder, and cleanup is the loader's teardown call.
 */
package app.mediation.adapters

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.lanbezo.admobmediation.AdCallback
import com.lanbezo.admobmediation.FAdsParams

/**
 * Adds a header bid to an AdMob request before it is sent: the callback gets the builder back,
 * with or without the bid.
 */
interface AdLoader {
    fun loadBid(fAdsParams: FAdsParams, adRequest: AdRequest.Builder, context: Activity, biddingCallback: AdCallback<AdRequest.Builder>)
    fun cleanup()
}
