/*
 * Formats banner waterfall values for events, using the extra waterfall name when the
 * BANNER_EXTRA_WF flag is on.
 */
package reporting

import banner.WaterfallTypes
import features.Feature
import features.FeatureFlags

/** Builds the "waterfallsStates" and "waterfallsRevenues" event values of a banner view. */
class WaterfallStates {
    companion object {
        /** "main" alone, or the record under the main or (with the extra waterfall on) extra name. */
        fun buildStates(flags: FeatureFlags, record: String?, types: WaterfallTypes): String = when {
            // An empty record gives the bare main name even when the extra waterfall is on.
            record.isNullOrEmpty() -> types.main
            flags.isEnabled(Feature.BANNER_EXTRA_WF) -> "${types.extra}:$record"
            else -> "${types.main}:$record"
        }

        /** "key:revenue" for extra-waterfall banners with a revenue key, else "". */
        fun buildRevenues(flags: FeatureFlags, revenueKey: String?, revenue: String?, types: WaterfallTypes): String =
            if (flags.isEnabled(Feature.BANNER_EXTRA_WF) && !revenueKey.isNullOrEmpty()) "$revenueKey:${revenue ?: "0"}" else ""
    }
}
