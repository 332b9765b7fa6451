/*
 * Turns the optional "dynamicDelays" object of a banner JSON config into an AdsConfig and passes
 * it to FAdsParams.setAdsConfig. A present, non-empty object yields an on flag plus four times,
 * and each time is clamped to 1–150 when given and defaulted otherwise. A missing or empty object,
 * or any exception while parsing, passes null instead.
 */
package ads

import com.lanbezo.admobmediation.FAdsParams
import com.lanbezo.admobmediation.FAdsUtils

import org.json.JSONObject

class FAdsBannerDynamicDelaysMapper {
    companion object {

        /**
         * Clamps only values that are present, so 200 becomes 150 and 0.5 becomes 1.0. An absent
         * key returns defaultValue unchanged.
         */
        fun optClampedDouble(key: String, json: JSONObject, defaultValue: Double): Double {
            return if (json.has(key)) {
                json.optDouble(key).coerceIn(1.0, 150.0)
            } else {
                defaultValue
            }
        }

        /**
         * Установка конфигурации динамических задержек баннера
         */
        fun applyDynamicDelays(adView: FAdsParams?, dDelaysConfig: AdsConfig?) {
            // A null adView makes this a no-op.
            adView?.setAdsConfig(dDelaysConfig)
        }

        fun mapDynamicDelays(adView: FAdsParams?, continuousBannerJsonObject: JSONObject?) {
            try {
                // An empty object is treated the same as a missing one.
                val dDelaysJsonObject =
                    continuousBannerJsonObject?.optJSONObject("dynamicDelays")?.takeIf { it.length() > 0 }
                if (dDelaysJsonObject != null) {
                    //Извлечение настроек по-умолчанию
                    val enableDynamicDelays = dDelaysJsonObject.optInt("isOn", 0)
                    val defaultTime =
                        optClampedDouble("defaultTime", dDelaysJsonObject, 15.0F.toDouble())
                    val minTime =
                        optClampedDouble("minTime", dDelaysJsonObject, 5.0F.toDouble())
                    val maxTime =
                        optClampedDouble("maxTime", dDelaysJsonObject, 60.0F.toDouble())
                    val step =
                        optClampedDouble("step", dDelaysJsonObject, 2.5F.toDouble())
                    val dynamicDelaysConfig = AdsConfig(
                        enableDynamicDelays == 1, defaultTime, minTime, maxTime, step
                    )
                    applyDynamicDelays(adView, dynamicDelaysConfig)
                } else {
                    applyDynamicDelays(adView, null)
                }
            } catch (e: Exception) {
                // Clears the config as in the missing-object case, then logs the error through
                // logIfDebug.
                applyDynamicDelays(adView, null)
                FAdsUtils.logIfDebug("FAdsBannerDynamicDelaysMapper, error in parsing: ${e.localizedMessage}")
            }
        }
    }
}
