/*
 * Wraps each MAX status string in an ad_sdk_data event with the common params; with no listener
 * set, the event is built but not sent.
 */
package status

import com.lanbezo.admobmediation.EventPriority
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import com.lanbezo.applovinmax.FAdsUtils

/** Tells the host about MAX status changes as "ad_sdk_data" events. */
class SdkStatusListener {
    private var listener: FAdsApplovinMaxListener? = null

    fun setListener(listener: FAdsApplovinMaxListener?) {
        this.listener = listener
    }

    fun onStatusChanged(status: String) {
        val params = hashMapOf("event" to status)
        FAdsUtils.addCommonParams(params)
        listener?.FAdsEvent("ad_sdk_data", params, EventPriority.DEFAULT.value)
    }
}
