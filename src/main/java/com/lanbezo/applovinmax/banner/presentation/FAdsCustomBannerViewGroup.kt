package com.lanbezo.applovinmax.banner.presentation

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import bannerusecases.ExpandedUseCase
import features.FeatureFlags
import org.json.JSONObject
import usecases.BackgroundTimeTrackingUseCase
import usecases.BannerViewClickHandlerUseCase
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One edge of a blocked rectangle: an offset in px from the left/top, or from the right/bottom
 * when anchored there.
 */
class Edge(val anchor: String, val offset: Float)

/** A zone of the banner where a touch is swallowed for the listed networks (or "all"). */
class BlockedRectangle(
    val zoneKey: String, val startX: Edge, val endX: Edge, val startY: Edge, val endY: Edge, val networks: List<String>
) {
    companion object {
        /** {"key", "startX": {"anchor", "offset"}, "endX", "startY", "endY", "networks": [..]} */
        @JvmStatic
        fun parse(json: JSONObject): BlockedRectangle {
            fun edge(name: String) = json.optJSONObject(name).let {
                Edge(it?.optString("anchor", "left") ?: "left", (it?.optDouble("offset", 0.0) ?: 0.0).toFloat())
            }
            val networks = json.optJSONArray("networks")
            return BlockedRectangle(
                json.optString("key", ""), edge("startX"), edge("endX"), edge("startY"), edge("endY"),
                List(networks?.length() ?: 0) { networks!!.optString(it) }
            )
        }
    }
}

/**
 * The MAX banner container: a FrameLayout that swallows a touch gesture starting inside one of
 * the blocked rectangles when the banner's network is listed there, so the ad never receives it.
 */
class FAdsCustomBannerViewGroup(context: Context, private val featureFlags: FeatureFlags) : FrameLayout(context) {
    private var blockedRectangles: CopyOnWriteArrayList<*>? = CopyOnWriteArrayList<BlockedRectangle>()
    private var clickBlockedCallback: ((String) -> Unit)? = null
    private var backgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase? = null
    private var clickHandlerUseCase: BannerViewClickHandlerUseCase? = null
    private var expandedUseCase: ExpandedUseCase? = null
    private var blockedNetwork: String? = null

    fun setUpListOfBlockedRectangleCoordinates(blockedRectangles: CopyOnWriteArrayList<*>?) {
        this.blockedRectangles = blockedRectangles
    }

    fun setUpBlockedNetwork(network: String) {
        blockedNetwork = network
    }

    fun setUpFAdsBackgroundTimeTrackingUseCase(useCase: BackgroundTimeTrackingUseCase) {
        backgroundTimeTrackingUseCase = useCase
    }

    fun setUpFAdsBannerViewClickHandlerUseCase(useCase: BannerViewClickHandlerUseCase) {
        clickHandlerUseCase = useCase
    }

    fun setUpExpandedUseCase(useCase: ExpandedUseCase) {
        expandedUseCase = useCase
    }

    fun setUpCallbackToDeterminateIfClickIsBlocked(callback: ((String) -> Unit)?) {
        clickBlockedCallback = callback
    }

    /** Only ACTION_DOWN is checked; an expanded banner is never blocked. */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked != MotionEvent.ACTION_DOWN) return false
        val blocked = expandedUseCase?.isExpanded() != true && isClickBlocked(ev.x, ev.y)
        clickHandlerUseCase?.onTouch(ev.x, ev.y, blocked)
        return blocked
    }

    // Offsets anchored "right" or "bottom" are measured from that edge; edges may come in any order.
    private fun isClickBlocked(x: Float, y: Float): Boolean {
        for (rect in blockedRectangles.orEmpty().filterIsInstance<BlockedRectangle>()) {
            val left = if (rect.startX.anchor.equals("right", true)) measuredWidth - rect.startX.offset else rect.startX.offset
            val right = if (rect.endX.anchor.equals("right", true)) measuredWidth - rect.endX.offset else rect.endX.offset
            val top = if (rect.startY.anchor.equals("bottom", true)) measuredHeight - rect.startY.offset else rect.startY.offset
            val bottom = if (rect.endY.anchor.equals("bottom", true)) measuredHeight - rect.endY.offset else rect.endY.offset
            if (x in minOf(left, right)..maxOf(left, right) && y in minOf(top, bottom)..maxOf(top, bottom) &&
                (rect.networks.contains(blockedNetwork) || rect.networks.contains("all"))
            ) {
                clickBlockedCallback?.invoke(rect.zoneKey)
                return true
            }
        }
        return false
    }
}
