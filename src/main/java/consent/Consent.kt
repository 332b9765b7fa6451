/*
 * Builds event requests, and watches network connectivity for its listeners. CachedRequestFactory
 * wraps another factory and memoizes its results per event and params. ConsentManager registers a
 * default-network callback between start() and stop(), then forwards each change to its listeners
 * on the runner.
 */
package consent

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.lanbezo.applovinmax.ActivityRunner
import java.util.concurrent.CopyOnWriteArrayList

/** Builds the requests the event tracking sends. */
interface RequestFactory {
    fun create(event: String, params: Map<String, String>): Map<String, String>
}

class DefaultRequestFactory : RequestFactory {
    /**
     * "event" is added last, so it replaces any "event" entry already in params.
     */
    override fun create(event: String, params: Map<String, String>): Map<String, String> = params + ("event" to event)
}

/** Reuses the request built last time for the same event and params. */
class CachedRequestFactory(private val factory: RequestFactory) : RequestFactory {
    /**
     * Keys compare maps by content, so a newly built map with equal entries hits the cache. The
     * cache is a plain HashMap with no locking.
     */
    private val cache = HashMap<Pair<String, Map<String, String>>, Map<String, String>>()

    override fun create(event: String, params: Map<String, String>): Map<String, String> =
        cache.getOrPut(event to params) { factory.create(event, params) }
}

/**
 * Watches the state ads depend on, the network, while started, and tells its listeners on the
 * runner when it changes.
 */
class ConsentManager private constructor(context: Context, private val runner: ActivityRunner) {
    class ConsentStatus(val connected: Boolean)

    fun interface Listener {
        fun onStatusChanged(consentStatus: ConsentStatus)
    }

    /**
     * Using the application context keeps the activity out of the system service reference.
     */
    private val connectivity = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val listeners = CopyOnWriteArrayList<Listener>()
    private var started = false
    private val callback = object : ConnectivityManager.NetworkCallback() {
        // These system callbacks call notifyListeners, which moves delivery to the main thread
        // through the runner.
        override fun onAvailable(network: Network) = notifyListeners(true)
        override fun onLost(network: Network) = notifyListeners(false)
    }

    private fun notifyListeners(connected: Boolean) {
        runner.runOnUiThread { listeners.forEach { it.onStatusChanged(ConsentStatus(connected)) } }
    }

    fun addListener(activity: Activity, listener: Listener?) {
        // A listener already in the list is not added again, and null is ignored.
        if (listener != null && listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: Listener?) {
        listeners.remove(listener)
    }

    fun start(activity: Activity) {
        // The started guard keeps the same callback from being registered twice.
        if (started) return
        started = true
        connectivity.registerDefaultNetworkCallback(callback)
    }

    fun stop(activity: Activity) {
        // Without this guard, stop() would unregister a callback that was never registered.
        if (!started) return
        started = false
        connectivity.unregisterNetworkCallback(callback)
    }

    companion object {
        fun create(activity: Activity, runner: ActivityRunner): ConsentManager = ConsentManager(activity, runner)
    }
}
