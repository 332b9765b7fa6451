/*
 * Contract for one ad's state machine; observers registered through addObserver receive an AdEvent
 * for each change.
 */
package io.bidmachine.rendering.internal.state

/**
 * The life of one ad: loading, showing and destroying. The methods that change the state return
 * true when they changed it, and tell the observers of that change.
 */
internal interface AdState {

    fun isReady(): Boolean

    fun startLoading(): Boolean

    fun completeLoad(success: Boolean): Boolean

    fun isShowInitiated(): Boolean

    /**
     * Unlike the other transitions, initiateShow returns nothing, so callers check isShowInitiated
     * afterwards.
     */
    fun initiateShow()

    fun show(): Boolean

    fun failToShow(): Boolean

    fun click(): Boolean

    fun finish(): Boolean

    fun expire(): Boolean

    fun addObserver(observer: AdStateObserver)

    fun removeObserver(observer: AdStateObserver)

    fun isShown(): Boolean

    fun setAppeared(appearedValue: Boolean): Boolean

    fun isDestroyed(): Boolean

    fun isFinished(): Boolean

    fun destroy()
}
