/*
 * Routes paid-impression revenue from MAX to per-format managers, each of which keeps a running
 * total and count and reports every impression to the host. CompositeAdsMediator picks the first
 * manager whose handles method accepts the format, so MaxAdManager, which accepts any format, must
 * come last or it takes every impression. withListener fills in a listener only for managers that
 * lack one. It should be called before revenue arrives, because a manager without a listener
 * updates its totals but reports nothing.
 */
package managers

import com.lanbezo.applovinmax.ActivityRunner
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsConfig
import com.lanbezo.applovinmax.FAdsUtils
import com.lanbezo.applovinmax.PlatformBridge
import java.math.BigDecimal

/** Where every ad reports the revenue MAX paid for it. */
interface AdsMediator {
    fun trackRevenue(network: String?, adUnit: String?, format: String?, revenue: Double, listener: FAdsApplovinMaxListener?)
}

/**
 * Keeps the lifetime revenue of the MAX formats it handles and reports each paid impression to
 * the host as "ad_ltv" with the running total.
 */
abstract class AdManager(
    protected val runner: ActivityRunner,
    protected val bridge: PlatformBridge,
    protected val config: FAdsConfig
) {
    private var listener: FAdsApplovinMaxListener? = null
    /**
     * These are running sums for this manager instance; none of the methods shown here resets
     * them.
     */
    private var total = 0.0
    private var count = 0

    fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
    }

    fun hasListener(): Boolean = listener != null

    abstract fun handles(format: String?): Boolean

    fun onRevenue(network: String?, adUnit: String?, format: String?, revenue: Double) {
        total += revenue
        count++
        val params = hashMapOf(
            "network" to (network ?: ""), "adUnit" to (adUnit ?: ""), "format" to (format ?: ""),
            "revenue" to BigDecimal.valueOf(revenue).toPlainString(), "total" to BigDecimal.valueOf(total).toPlainString()
        )
        FAdsUtils.addCommonParams(params)
        listener?.FAdsEvent("ad_ltv", params, EventPriority.DEFAULT.value)
    }

    /** The average revenue per thousand impressions so far; 0 before any. */
    fun getEcpm(): Double = if (count == 0) 0.0 else total / count * 1000
}

class RewardedAdManager(runner: ActivityRunner, bridge: PlatformBridge, config: FAdsConfig) : AdManager(runner, bridge, config) {
    override fun handles(format: String?): Boolean = format == "REWARDED"
}

class InterstitialAdManager(runner: ActivityRunner, bridge: PlatformBridge, config: FAdsConfig) : AdManager(runner, bridge, config) {
    override fun handles(format: String?): Boolean = format == "INTER"
}

/** The banner formats, and any format the others do not take. */
class MaxAdManager(runner: ActivityRunner, bridge: PlatformBridge, config: FAdsConfig) : AdManager(runner, bridge, config) {
    /**
     * Accepts every format, including null.
     */
    override fun handles(format: String?): Boolean = true
}

/** Hands each revenue to the first manager, in order, that handles its format. */
class CompositeAdsMediator(private val managers: Array<AdManager>) : AdsMediator {
    /** Managers without a listener of their own report to this one. */
    fun withListener(listener: FAdsApplovinMaxListener?): AdsMediator {
        managers.filterNot { it.hasListener() }.forEach { it.setListener(listener) }
        return this
    }

    override fun trackRevenue(network: String?, adUnit: String?, format: String?, revenue: Double, listener: FAdsApplovinMaxListener?) {
        // The search stops at the first match, so at most one manager counts each revenue.
        managers.firstOrNull { it.handles(format) }?.onRevenue(network, adUnit, format, revenue)
    }
}
