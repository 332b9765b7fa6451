/*
 * Copies the banner JSON block into FAdsParams. A manualDelays object becomes an FAdsBannerConfig,
 * and a missing one sets the config to null. Dynamic delays are mapped afterwards from the same
 * block.
 */
package com.lanbezo.admobmediation.banner

import ads.FAdsBannerDynamicDelaysMapper
import com.lanbezo.admobmediation.FAdsParams
import org.json.JSONObject

/**
 * The banner block's refresh settings: "manualDelays" ({"isOn", "isDoubleViews"}) picks the
 * controller, "dynamicDelays" the dynamic show time.
 */
object BannerConfigApplier {
    fun applyFromJson(params: FAdsParams?, banner: JSONObject?) {
        params ?: return
        val manual = banner?.optJSONObject("manualDelays")
        // Only the value 1 turns a flag on. For example, {"isOn":1} gives timer refresh on and two
        // views off.
        params.setBannerConfig(manual?.let { FAdsBannerConfig(it.optInt("isOn", 0) == 1, it.optInt("isDoubleViews", 0) == 1) })
        FAdsBannerDynamicDelaysMapper.mapDynamicDelays(params, banner)
    }
}
