/*
 * Defines the contract an ad controller fulfils for setup, loading, showing, lifecycle callbacks
 * and reporting details of the loaded ad. Abstract members must be implemented. Members with
 * bodies supply neutral fallbacks (no-ops, false, null, empty strings, -1.0), so an implementation
 * overrides only what its ad format supports.
 */
package ads

import android.app.Activity
import android.view.View

import adapters.FAdsContainer

import com.lanbezo.applovinmax.AdType
import com.lanbezo.applovinmax.FAdsApplovinMaxListener

import listeners.FAdsEventListener

interface FAdsAdController {
    fun initialize(adUnitId: String, layoutName: String, sdkKey: String)
    fun runOnReady(callback: () -> Unit)
    fun setMuteEnabled(button: Boolean)
    fun setAutoRefresh(enabled: Boolean)
    /**
     * Does nothing unless an implementation overrides it.
     */
    fun clearCache() {}
    fun isAvailable(): Boolean
    fun isPlacementEnabled(placement: String): Boolean
    fun load(key: String)
    fun show()
    fun isAdAvailable(type: AdType): Boolean
    /**
     * Returns false for every type, including null, unless overridden.
     */
    fun canShow(type: AdType?): Boolean = false
    fun getAdFormat(type: AdType): String
    /**
     * The nullable Boolean lets null mean no result at all, which is different from false.
     */
    fun getItemsResult(triggerKeys: List<*>?): Boolean? = null
    fun getErrorMessage(): String = ""
    /**
     * -1.0 stands for no revenue value, and getEcpm uses the same fallback.
     */
    fun getRevenue(): Double = -1.0
    fun getCreativeId(): String? = null
    fun getNetworkName(): String = ""
    fun getAdUnitId(): String = ""
    fun isInitialized(): Boolean
    fun destroy()
    fun setReloadEnabled(enabled: Boolean)
    fun getAdInfo(type: AdType?): String = ""
    fun setMuted(muted: Boolean) {}
    fun setListener(listener: FAdsEventListener) {}
    fun setVisible(visible: Boolean) {}
    fun isRewarded(): Boolean
    fun setActivity(activity: Activity)
    fun setAdUnitId(id: String)
    fun hide()
    fun reload()
    fun setAdListener(listener: FAdsApplovinMaxListener)
    fun onStart() {}
    fun resume() {}
    fun onResume() {}
    fun pause() {}
    fun getContainer(): FAdsContainer
    fun setWidth(px: Int) {}
    fun setRefreshRate(seconds: Int)
    fun getActivity(): Activity
    fun isClicked(): Boolean = false
    fun hasError(): Boolean = false
    fun getAdView(): View? = null
    fun onAdShown() {}
    fun onAdDismissed() {}
    fun isPaused(): Boolean = false
    fun isLoading(): Boolean = false
    fun isLoaded(): Boolean = false
    fun isShowing(): Boolean = false
    fun getEcpm(): Double = -1.0
}
