/*
 * Intercepts ACTION_DOWN touches before the child ad view sees them. Each touch-down is reported
 * to the background-time and click-handler use cases, then tested against a list of blocked
 * rectangles. A rectangle blocks the touch when the touch falls inside it and its network list
 * contains the configured blocked network or "all". In that case the callback receives the
 * rectangle's zone key and the event is intercepted. Collaborators are injected by setters after
 * construction; unset ones are skipped through safe calls, and with no rectangles nothing is
 * blocked.
 */
package com.lanbezo.admobmediation

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.annotation.RequiresApi
import usecase.BackgroundTimeTrackingUseCase
import java.util.concurrent.CopyOnWriteArrayList

class FAdsCustomBannerViewGroup : FrameLayout {

    /**
     * A copy-on-write list can be iterated by isClickBlocked while it is modified elsewhere,
     * without ConcurrentModificationException.
     */
    private var blockedRectangles: CopyOnWriteArrayList<FAdsEntry>? = CopyOnWriteArrayList()
    private var clickBlockedCallback: ((String) -> Unit)? = null
    private var backgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase? = null
    /**
     * Compared against each rectangle's networks list. Until setUpBlockedNetwork is called, it is
     * null.
     */
    private var blockedNetwork: String? = null
    private var clickHandlerUseCase: usecases.BannerViewClickHandlerUseCase? = null
    private var expandedUseCase: bannerusecases.ExpandedUseCase? = null

    constructor(context: Context) : super(context)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle)

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Stores the caller's list reference, so later changes to that list affect blocking. Passing
     * null turns blocking off.
     */
    fun setUpListOfBlockedRectangleCoordinates(blockedRectangles: CopyOnWriteArrayList<FAdsEntry>?) {
        this.blockedRectangles = blockedRectangles
    }

    fun setUpBlockedNetwork(network: String) {
        this.blockedNetwork = network
    }

    fun setUpFAdsBackgroundTimeTrackingUseCase(fAdsBackgroundTimeTrackingUseCase: BackgroundTimeTrackingUseCase) {
        this.backgroundTimeTrackingUseCase = fAdsBackgroundTimeTrackingUseCase
    }

    fun setUpFAdsBannerViewClickHandlerUseCase(useCase: usecases.BannerViewClickHandlerUseCase) {
        this.clickHandlerUseCase = useCase
    }

    fun setUpExpandedUseCase(useCase: bannerusecases.ExpandedUseCase) {
        this.expandedUseCase = useCase
    }

    fun setUpCallbackToDeterminateIfClickIsBlocked(callback: ((String) -> Unit)?) {
        this.clickBlockedCallback = callback
    }

    private fun isWithinHorizontalRange(x: Float, left: Float, right: Float): Boolean {
        return x in left..right
    }

    private fun isWithinVerticalRange(y: Float, top: Float, bottom: Float): Boolean {
        return y in top..bottom
    }

    /**
     * Touches are recorded with both use cases before the block check, so blocked and
     * expanded-banner touches are still recorded. Returning true on the down event keeps the whole
     * gesture away from the child ad view.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            backgroundTimeTrackingUseCase?.recordTouch(ev.x, ev.y)
            clickHandlerUseCase?.onTouch(ev.x, ev.y)
            // An expanded banner is never blocked.
            return expandedUseCase?.isExpanded() != true && isClickBlocked(ev.x, ev.y)
        }
        // Moves, ups and other actions always pass through to the children.
        return false
    }

    // Offsets anchored to "right" or "bottom" are measured from the opposite edge of the view.
    private fun isClickBlocked(x: Float, y: Float): Boolean {
        // The field is read once into a local, so a concurrent setter call does not switch lists
        // partway through the loop.
        val rectangles = blockedRectangles
        if (rectangles == null || rectangles.isEmpty()) return false
        for (rect in rectangles) {
            // An anchor is compared ignoring case, and any anchor other than "right" counts from
            // the left edge. Example: with a width of 320, startX anchored "right" with offset 50
            // gives left = 270.
            val left = if (rect.startX().anchor().equals("right", true)) {
                measuredWidth - rect.startX().offset()
            } else rect.startX().offset()
            val right = if (rect.endX().anchor().equals("right", true)) {
                measuredWidth - rect.endX().offset()
            } else rect.endX().offset()
            val top = if (rect.startY().anchor().equals("bottom", true)) {
                measuredHeight - rect.startY().offset()
            } else rect.startY().offset()
            val bottom = if (rect.endY().anchor().equals("bottom", true)) {
                measuredHeight - rect.endY().offset()
            } else rect.endY().offset()
            
            // Normalizing lets rectangles with reversed edges still work. For example, left 270
            // and right 100 become the range 100..270.
            val actualLeft = minOf(left, right)
            val actualRight = maxOf(left, right)
            val actualTop = minOf(top, bottom)
            val actualBottom = maxOf(top, bottom)

            // Both ranges are inclusive, so a touch exactly on an edge is blocked.
            if (isWithinHorizontalRange(
                    x,
                    left = actualLeft,
                    right = actualRight
                )
                && isWithinVerticalRange(
                    y,
                    top = actualTop,
                    bottom = actualBottom
                )
            ) {
                val isBlockedNetworkInList = (rect.networks().contains(blockedNetwork)
                        || rect.networks().contains("all"))
                if (isBlockedNetworkInList) {
                    clickBlockedCallback?.invoke(rect.zoneKey())
                    FAdsUtils.logFloats(
                        "FAdsCustomBannerViewGroup: ", "click is blocked", x, y
                    )
                    // The first matching rectangle wins, so the callback fires at most once per
                    // touch-down.
                    return true
                }
            }
        }
        return false
    }

}
