/*
 * Declares the banner contract that BaseBannerAd implements for every kind. It covers lifecycle
 * calls, visibility from the host's show request and the container, size checks, extra-model and
 * ad-unit change checks, placement data, click protection and event forwarding. setEnabled(true)
 * must come before start, because BaseBannerAd's start does nothing while the banner is disabled.
 * The first start builds the views, and BaseBannerAd keeps the listener and placement so views
 * created later get them too.
 */
package bannerad

import android.app.Activity
import bannermodel.BannerManualDelaysModel
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.ValueCallback

/** One banner placement of the MAX module, as FAdsCore drives it. */
interface BannerAd {
    fun setListener(listener: FAdsApplovinMaxListener?)
    fun setEnabled(enabled: Boolean)
    /** Builds the views on the first call and loads; later calls resume a paused banner. */
    fun start()
    fun pause()
    fun destroy()
    fun isPaused(): Boolean
    /** The host's show request: true shows the banner (and resumes it), false hides it. */
    fun setShowRequested(requested: Boolean)
    /**
     * A pause separate from pause(): in BaseBannerAd either one being set stops the refresh timer.
     */
    fun setCustomPauseMode(paused: Boolean)
    fun setContainerVisibility(visibility: Int)
    fun setBannerVisibility(visibility: Int)
    /** True when the banner shows its views itself as they load, rather than on request. */
    fun isNeedOnScreen(): Boolean
    fun setOnSizeCheck(check: Function0<Unit>?)
    fun refreshSize()
    fun isAdaptive(): Boolean
    /** True or false when the banner runs extra models and they changed or not; null otherwise. */
    fun checkExtraModels(models: List<*>?): Boolean?
    fun getManualDelaysModel(): BannerManualDelaysModel?
    fun isAdUnitChanged(adUnit: String): Boolean
    fun getActivity(): Activity?
    fun setActivity(activity: Activity)
    fun setPlacement(placement: String?)
    fun setSubPlacement(subPlacement: String?)
    /** Gets each later "loaded from Google" answer; returns the current one. */
    fun setClickProtectionCallback(callback: ValueCallback?): Boolean
    fun enableClickProtection()
    fun disableClickProtection()
    /** Gets the network of each later impression. */
    fun setBlockedNetworkCallback(callback: ValueCallback?)
    fun sendEvent(event: String, key: String, value: String)
}
