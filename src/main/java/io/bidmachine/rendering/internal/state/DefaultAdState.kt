/*
 * Tracks one ad's life as thread-safe atomic flags and sends each state change as an AdEvent to a
 * set of observers. Most transitions are one-shot: compareAndSet lets only the first caller get
 * true and fire the event. destroy resets every flag, sends Destroyed, then drops all observers
 * and refuses new ones.
 */
package io.bidmachine.rendering.internal.state

import io.bidmachine.rendering.internal.Logger
import io.bidmachine.util.Tag
import java.util.concurrent.atomic.AtomicBoolean

internal open class DefaultAdState(parent: String) : AdState {

    private val tag = Tag("DefaultAdState($parent)")
    private val loaded = AtomicBoolean(false)
    private val loadingStarted = AtomicBoolean(false)
    private val showInitiated = AtomicBoolean(false)
    private val destroyed = AtomicBoolean(false)
    private val loadAttempted = AtomicBoolean(false)
    private val shown = AtomicBoolean(false)
    private val failedToShow = AtomicBoolean(false)
    private val clicked = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)
    private val appeared = AtomicBoolean(false)
    private val expired = AtomicBoolean(false)
    /**
     * Guarded by its own monitor. As a set it ignores duplicate registrations, and it keeps
     * insertion order, so the logger added in init is notified first.
     */
    private val observers = mutableSetOf<AdStateObserver>()

    init {
        addObserver(object : AdStateObserver {
            override fun onStateChanged(source: AdState, event: AdEvent) {
                Logger.debug(tag, "Event: $event")
            }
        })
    }

    override fun isReady(): Boolean {
        return loaded.get() && !isDestroyed()
    }

    /**
     * completeLoad clears this flag, so a later call can start loading again.
     */
    override fun startLoading(): Boolean {
        return loadingStarted.compareAndSet(false, true).also { changed ->
            if (changed) notifyObservers(AdEvent.LoadingStarted)
        }
    }

    /**
     * loaded and loadingStarted change on every call, but only the first completion while not
     * destroyed returns true and fires Loaded or FailedToLoad. For example, failing first and then
     * calling with true sets loaded but returns false and fires no event.
     */
    override fun completeLoad(success: Boolean): Boolean {
        var result = false
        loadingStarted.set(false)
        loaded.set(success)

        if (loadAttempted.compareAndSet(false, true) && !isDestroyed()) {
            result = true
        }

        if (result) {
            notifyObservers(if (success) AdEvent.Loaded else AdEvent.FailedToLoad)
        }

        return result
    }

    override fun isShowInitiated(): Boolean {
        return showInitiated.get()
    }

    /**
     * Not guarded, so each call sends ShowInitiated again.
     */
    override fun initiateShow() {
        showInitiated.set(true)
        notifyObservers(AdEvent.ShowInitiated)
    }

    override fun show(): Boolean {
        return shown.compareAndSet(false, true).also { changed ->
            if (changed) notifyObservers(AdEvent.Shown)
        }
    }

    override fun failToShow(): Boolean {
        return failedToShow.compareAndSet(false, true).also { changed ->
            if (changed) notifyObservers(AdEvent.FailedToShow)
        }
    }

    override fun click(): Boolean {
        return clicked.compareAndSet(false, true).also { changed ->
            if (changed) notifyObservers(AdEvent.Clicked)
        }
    }

    override fun finish(): Boolean {
        return finished.compareAndSet(false, true).also { changed ->
            if (changed) notifyObservers(AdEvent.Finished)
        }
    }

    override fun expire(): Boolean {
        return expired.compareAndSet(false, true).also { changed ->
            if (changed) notifyObservers(AdEvent.Expired)
        }
    }

    final override fun addObserver(observer: AdStateObserver) {
        synchronized(observers) {
            // A destroyed state keeps no observers. This check runs under the same lock that
            // destroy uses to clear the set.
            if (isDestroyed()) return
            observers.add(observer)
        }
    }

    final override fun removeObserver(observer: AdStateObserver) {
        synchronized(observers) {
            observers.remove(observer)
        }
    }

    override fun isShown(): Boolean {
        return shown.get()
    }

    override fun setAppeared(appearedValue: Boolean): Boolean {
        // Fires only on a real change. Starting from false, setAppeared(true) returns true with
        // Appeared, a repeat returns false, and setAppeared(false) then fires Disappeared.
        return appeared.compareAndSet(!appearedValue, appearedValue).also { changed ->
            if (changed) notifyObservers(if (appearedValue) AdEvent.Appeared else AdEvent.Disappeared)
        }
    }

    override fun isDestroyed(): Boolean {
        return destroyed.get()
    }

    override fun isFinished(): Boolean {
        return finished.get()
    }

    /**
     * Flags are reset before Destroyed goes out, so observers that query this state during the
     * callback see it cleared and destroyed. A later call finds no observers, so Destroyed is
     * delivered only once.
     */
    override fun destroy() {
        destroyed.set(true)
        loaded.set(false)
        loadingStarted.set(false)
        showInitiated.set(false)
        loadAttempted.set(false)
        shown.set(false)
        failedToShow.set(false)
        clicked.set(false)
        finished.set(false)
        expired.set(false)
        appeared.set(false)
        notifyObservers(AdEvent.Destroyed)
        synchronized(observers) {
            // Clearing after notifying lets observers such as AdStateScope receive Destroyed
            // first.
            observers.clear()
        }
    }

    private inline fun notifyObservers(event: AdEvent) {
        // Callbacks run on the caller's thread while this lock is held. A copy is walked, so an
        // observer may remove itself from inside its callback.
        synchronized(observers) {
            // Observers added during a callback are not called for the current event.
            for (observer in observers.toList()) {
                observer.onStateChanged(this, event)
            }
        }
    }
}
