/*
 * Two logging helpers on the shared logger: ConfigReporter writes the config's three ad units and
 * its validity, and LogSettings keeps the per-network settings and logs them each time they are
 * set.
 */
package analytics

import com.lanbezo.applovinmax.FAdsConfig
import logging.FAdsLogger

/** Logs the loaded config's ad units and switches. */
object ConfigReporter {
    fun report(config: FAdsConfig) {
        FAdsLogger.logger.log(
            "config: banner=%s interstitial=%s rewarded=%s valid=%s",
            config.bannerAdUnit, config.interstitialAdUnit, config.rewardedAdUnit, config.isValid
        )
    }
}

/** The per-network log settings in force: the config's while logging is on, none otherwise. */
object LogSettings {
    var current: Map<String, String> = emptyMap()
        private set

    fun apply(settings: Map<String, String>?, logEnabled: Boolean) {
        // A null map becomes empty, and while logging is off any given settings are dropped.
        current = if (logEnabled) settings.orEmpty() else emptyMap()
        FAdsLogger.logger.log("log settings: %s", current)
    }
}
