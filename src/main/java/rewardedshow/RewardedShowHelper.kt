/*
 * Turns MAX's reward callback into a host event that carries the ad unit, network, placement and
 * reward, followed by the reward call.
 */
package rewardedshow

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxReward
import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsUtils
import features.FeatureFlags

/** Grants the reward of a rewarded ad: "ad_rewarded_shouldreward" then FAdsShouldReward. */
class RewardedShowHelper(private val listener: FAdsApplovinMaxListener?, private val flags: FeatureFlags) {
    fun onRewarded(ad: MaxAd, reward: MaxReward, placement: String?) {
        val params = hashMapOf(
            "adUnit" to ad.adUnitId, "network" to ad.networkName, "placement" to (placement ?: ""),
            "reward" to "${reward.amount} ${reward.label}"
        )
        FAdsUtils.addCommonParams(params)
        // The event is sent before FAdsShouldReward, and with no listener neither one happens.
        listener?.FAdsEvent("ad_rewarded_shouldreward", params, EventPriority.IMPORTANT.value)
        listener?.FAdsShouldReward()
    }
}
