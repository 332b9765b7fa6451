/*
 * Small callback types and helpers meant for Java callers: argument-free actions, a one-value
 * callback, and format enums. Two static helpers run a callback only when the value or listener is
 * not null.
 */
package com.lanbezo.applovinmax

/** A plain action with no argument and no result. */
fun interface FAdsAction {
    fun invoke()
}

/** Run when a fullscreen ad has finished showing. */
fun interface AdFinishedCallback {
    fun invoke()
}

/** A callback handed one value, cast by the receiver (a Boolean, a String or a listener). */
fun interface ValueCallback {
    fun invoke(value: Any?)
}

/** Kind of ad a revenue report is about. */
enum class AdFormatType { BANNER, INTERSTITIAL, REWARDED }

/** Kind of ad an ads.FAdsAdController serves. */
enum class AdType { BANNER, INTERSTITIAL, REWARDED }

object NullSafe {
    /** Runs the action with the value only when the value is not null. */
    @JvmStatic
    fun let(value: Any?, action: ValueCallback) {
        if (value != null) action.invoke(value)
    }
}

object FAdsListeners {
    /** Hands the listener to the action only when one is set. */
    @JvmStatic
    fun dispatch(listener: FAdsApplovinMaxListener?, action: ValueCallback) {
        if (listener != null) action.invoke(listener)
    }
}
