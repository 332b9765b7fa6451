/*
 * Turns the optional "dynamicDelays" object of a banner JSON block into a DynamicDelays value and
 * hands it to FAdsConfig through applyConfig, which does nothing when the config is null. Every
 * path ends in exactly one applyConfig call. That call gets the parsed object, or null when the
 * block is missing, empty or fails to parse.
 */
package app.mediation.adapters

import com.lanbezo.applovinmax.FAdsConfig
import logging.FAdsLogger
import org.json.JSONObject

abstract class BannerDynamicDelaysMapper {
    companion object {
        fun FAdsConfig?.applyConfig(dynamicDelays: DynamicDelays?) {
            this?.setDynamicDelays(dynamicDelays)
        }

        /**
         * A present key is clamped to 1.0..150.0, so 200 reads as 150.0 and 0.5 as 1.0. An absent
         * key returns defaultValue without clamping.
         */
        fun readClampedDouble(
            key: String,
            optJSONObject: JSONObject,
            defaultValue: Double
        ): Double = (
            if (optJSONObject.has(key)) optJSONObject
                .optDouble(key).coerceIn(1.0, 150.0)
                else defaultValue
            )

        fun parseDynamicDelays(
            bannerDynamicObject: FAdsConfig?,
            extractedBannerJSONObject: JSONObject?
        ) {
            try {
                // The Elvis fallback runs only when the chain yields null, because applyConfig
                // returns Unit once an object is parsed. Inside the object, isOn is on only for
                // the integer 1.
                extractedBannerJSONObject
                    ?.optJSONObject("dynamicDelays")
                    ?.takeIf { it.length() > 0 }
                    ?.let { obj ->
                        val dynamicDelays = DynamicDelays(
                            isOn = obj.optInt("isOn", 0) == 1,
                            defaultTime = readClampedDouble("defaultTime", obj, 15.0),
                            minTime = readClampedDouble("minTime", obj, 5.0),
                            maxTime = readClampedDouble("maxTime", obj, 60.0),
                            step = readClampedDouble("step", obj, 2.5)
                        )
                        bannerDynamicObject.applyConfig(dynamicDelays)
                    } ?: bannerDynamicObject.applyConfig(null)
            } catch (e: Exception) {
                bannerDynamicObject.applyConfig(null)
                FAdsLogger.log(
                    "FAdsBannerDynamicDelaysMapper, error in parsing: %s",
                    e.localizedMessage
                )
            }
        }
    }
}
