/*
 * Reads the "manualDelays" block of a banner JSON object into a BannerManualDelaysModel and pushes
 * it, the auto-retry flag and the nested dynamic delays into FAdsConfig. parseManualDelays is the
 * entry point. It calls extract helpers that each read one key and fall back to their own default,
 * then applies the results in a fixed order. Any exception inside parseManualDelays replaces the
 * whole result with defaultManualDelays, setDisableAutoRetries(false) and null dynamic delays, so
 * one malformed field discards every other field. The helpers marked @Synchronized lock on the
 * companion object, so concurrent calls to them run one at a time.
 */
package app.mediation.adapters

import bannermodel.BannerManualDelaysModel
import bannermodel.BannerRotationAdUnit
import com.lanbezo.applovinmax.FAdsConfig
import com.lanbezo.applovinmax.inMillis
import com.lanbezo.applovinmax.isValidAdUnit
import com.lanbezo.applovinmax.isValidPrecacheTime
import com.lanbezo.applovinmax.isValidShowTime
import logging.FAdsLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

abstract class BannerManualDelaysMapper {
    companion object {
        fun FAdsConfig?.applyManualDelays(delays: BannerManualDelaysModel?) {
            this?.setBannerManualDelays(delays)
        }

        //region TimeToShow
        @Synchronized
        @Throws(JSONException::class)
        fun extractIsOn(extractedBannerJSONObject: JSONObject): Boolean {
            // Only the integer 1 turns the flag on, and 0, 2 or a missing key give false. A value
            // that getInt cannot read as an int throws JSONException to the caller.
            if (extractedBannerJSONObject.has("isOn")) {
                val isOn = extractedBannerJSONObject.getInt("isOn")
                if (isOn == 1) {
                    return true
                }
            }
            return false
        }

        @Synchronized
        @Throws(JSONException::class)
        fun extractIsDoubleViews(extractedBannerJSONObject: JSONObject): Boolean {
            if (extractedBannerJSONObject.has("isDoubleViews")) {
                val isDoubleViews = extractedBannerJSONObject.getInt("isDoubleViews")
                if (isDoubleViews == 1) {
                    return true
                }
            }
            return false
        }

        @Synchronized
        @Throws(JSONException::class)
        fun extractTimeForPrecache(extractedBannerJSONObject: JSONObject): Long {
            // A present value that fails isValidPrecacheTime falls through to 0L, the same result
            // as a missing key.
            if (extractedBannerJSONObject.has("timeForPrecache")) {
                val timeForPrecache = extractedBannerJSONObject.getDouble("timeForPrecache")
                if (timeForPrecache.isValidPrecacheTime) {
                    return timeForPrecache.inMillis
                }
            }
            return 0L
        }

        @Synchronized
        @Throws(JSONException::class)
        fun extractTimeToShow(extractedBannerJSONObject: JSONObject): Long {
            if (extractedBannerJSONObject.has("timeToShow")) {
                val timeToShow = extractedBannerJSONObject.getDouble("timeToShow")
                // The 5.0 floor applies on top of isValidShowTime, so a value of 3.0 yields the
                // 15000L fallback.
                if (timeToShow.isValidShowTime && timeToShow >= 5.0) {
                    return timeToShow.inMillis
                }
            }
            return 15000L
        }

        @Synchronized
        fun extractTimeToShowByNetworks(extractedBannerJSONObject: JSONObject): List<NetworkDelays>? {
            // Any failure while reading the array is logged and drops the whole list to null,
            // rather than returning the entries read so far. This includes a single element that
            // is not an object.
            try {
                if (extractedBannerJSONObject.has("timeToShowByNetworks")) {
                    val timeToShowByNetworks = extractedBannerJSONObject.getJSONArray("timeToShowByNetworks")
                    val network = ArrayList<NetworkDelays>()
                    parseNetworkTimes(timeToShowByNetworks, network)
                    return network
                }
            } catch (e: Exception) {
                FAdsLogger.log("FAdsBannerManualDelaysMapper error in extractTimeForNetworks: %s ", e.localizedMessage)
            }
            return null
        }

        @Throws(JSONException::class)
        fun parseNetworkTimes(
            timeToShowByNetworks: JSONArray,
            network: ArrayList<NetworkDelays>
        ) {
            val length = timeToShowByNetworks.length()

            // Every array element adds one NetworkDelays, even when network, timeForPrecache and
            // timeToShow are all missing. Each absent or invalid field becomes null instead of a
            // default.
            for (i in 0 until length) {
                val netTimePair = timeToShowByNetworks.getJSONObject(i)

                val netName = netTimePair.takeIf { it.has("network") }?.getString("network")

                val precacheMs = netTimePair
                    .takeIf { it.has("timeForPrecache") }
                    ?.getDouble("timeForPrecache")
                    ?.takeIf { it.isValidPrecacheTime }
                    ?.inMillis

                val showMs = netTimePair
                    .takeIf { it.has("timeToShow") }
                    ?.getDouble("timeToShow")
                    ?.takeIf { it.isValidShowTime }
                    ?.inMillis

                network.add(NetworkDelays(netName, precacheMs, showMs))
            }
        }

        @Synchronized
        fun extractTimeToWaitResponse(extractedBannerJSONObject: JSONObject): Long? {
            try {
                if (extractedBannerJSONObject.has("timeToWaitResponse")) {
                    // Seconds are multiplied by 1000 and truncated by toLong, so 2.5 becomes 2500
                    // and 0.0005 becomes 0. No range check is applied here.
                    return (extractedBannerJSONObject.getDouble("timeToWaitResponse") * 1000L).toLong()
                }
            } catch (e: Exception) {
                FAdsLogger.log("FAdsBannerManualDelaysMapper error in extractTimeToWaitResponse: %s ", e.localizedMessage)
            }
            return null
        }
        //endregion

        @Synchronized
        fun parseAdUnitRotation(json: JSONObject): AdUnitRotation? {
            // A missing key or a non-array value gives null. An array with no usable entries gives
            // a rotation holding an empty list.
            val arr = json.optJSONArray("adUnitRotation") ?: return null
            val list = ArrayList<BannerRotationAdUnit>(arr.length())

            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val step = obj.optInt("step")
                val adUnitJSON = if (obj.has("adUnit")) obj else null
                val adUnit = adUnitJSON?.optString("adUnit")
                val isDefaultJSON = if (obj.has("isDefault")) obj else null
                val isDefault = isDefaultJSON?.optInt("isDefault")
                // An entry needs a positive step, and a missing step reads as 0. It also needs
                // either isDefault equal to 1 or an adUnit accepted by isValidAdUnit. For example,
                // {"step":2,"isDefault":1} is kept with a null adUnit.
                if (step > 0 && (isDefault == 1 || isValidAdUnit(adUnit))) {
                    list.add(BannerRotationAdUnit(step, adUnit, isDefault))
                }
            }
            return AdUnitRotation(list.toList())
        }

        @Throws(JSONException::class)
        fun parseManualDelays(
            bannerObject: FAdsConfig?,
            extractedBannerJSONObject: JSONObject?
        ) {
            try {
                if (extractedBannerJSONObject?.has("manualDelays") == true) {
                    val manualJSONObject = extractedBannerJSONObject.getJSONObject("manualDelays")
                    val timeToShowDelays = BannerManualDelaysModel(
                        adUnit = "main",
                        isOn = extractIsOn(manualJSONObject),
                        isDoubleViews = extractIsDoubleViews(manualJSONObject),
                        timeForPrecache = extractTimeForPrecache(manualJSONObject),
                        timeToShow = extractTimeToShow(manualJSONObject),
                        timeForRotation = BannerRotationMapper.extractTimeForRotation(manualJSONObject),
                        timeToShowByNetworks = extractTimeToShowByNetworks(manualJSONObject),
                        timeToWaitResponse = extractTimeToWaitResponse(manualJSONObject),
                        adUnitRotation = parseAdUnitRotation(manualJSONObject)
                    )
                    // The model is applied before parseAutoRetries and parseDynamicDelays run. If
                    // parseAutoRetries then throws, the catch block overwrites the just-applied
                    // model with the defaults. parseDynamicDelays catches its own errors.
                    bannerObject.applyManualDelays(timeToShowDelays)
                    parseAutoRetries(bannerObject, manualJSONObject)
                    BannerDynamicDelaysMapper.parseDynamicDelays(bannerObject, manualJSONObject)
                } else {
                    parseAutoRetries(bannerObject, null)
                    // Without a manualDelays block, the auto-retry flag and the dynamic delays are
                    // still set, to false and to null, alongside the default model.
                    bannerObject.applyManualDelays(defaultManualDelays())
                    BannerDynamicDelaysMapper.parseDynamicDelays(bannerObject, null)
                }
            } catch (e: Exception) {
                parseAutoRetries(bannerObject, null)
                bannerObject.applyManualDelays(defaultManualDelays())
                BannerDynamicDelaysMapper.parseDynamicDelays(bannerObject, null)
                FAdsLogger.log(
                    "FAdsBannerManualDelaysMapper, error in parsing: %s",
                    e.localizedMessage
                )
            }
        }

        fun defaultManualDelays(): BannerManualDelaysModel? {
            return (BannerManualDelaysModel("main", false, false, 0, 15000L, 1.0, null, null))
        }

        @Throws(JSONException::class)
        fun parseAutoRetries(bannerObject: FAdsConfig?, extractedBannerJSONObject: JSONObject?) {
            // A present key disables retries only when it equals 1, and a non-int value throws to
            // parseManualDelays. When bannerObject is null the Elvis branch also runs, and both
            // calls do nothing.
            extractedBannerJSONObject
                ?.takeIf { it.has("isDisableAutoRetries") }
                ?.let { obj -> bannerObject?.setDisableAutoRetries(obj.getInt("isDisableAutoRetries") == 1)
                } ?: bannerObject?.setDisableAutoRetries(false)

        }
    }
}
