/*
 * Adds up to four views along the top, bottom, left and right edges of a banner's FrameLayout and
 * passes each zone's tag to triggerBlockedZoneIsClicked when a press starts on it. The public
 * entry points only queue work on FAdsScheduler. The queued code reads feature flags and
 * configured sizes, then creates, replaces or removes each edge view. The cached sizes and view
 * references are shared by the add and remove paths, so a zone is rebuilt only when its configured
 * size changes.
 */
package mediation

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import com.lanbezo.applovinmax.FAdsConfig
import com.lanbezo.applovinmax.FAdsScheduler
import com.lanbezo.admobmediation.FAdsUtils
import features.Feature
import features.FeatureFlags
import logging.FAdsLogger

/**
 * Places tagged views along the edges of a banner container and reports touches that start on them.
 */
class FAdsBannerClickZoneBlocker(
    private val fAdsParams: FAdsConfig,
    private val featureFlagProvider: FeatureFlags,
    private val triggerBlockedZoneIsClicked: (String) -> Unit,
) {
    /**
     * The currently attached view for each edge, or null when that edge has no zone; the remove
     * helpers detach exactly this view.
     */
    private var topBlocker: View? = null
    private var bottomBlocker: View? = null
    private var rightBlocker: View? = null
    private var leftBlocker: View? = null

    /**
     * The dp size each zone was last built with. Removal resets these to zero, so the next add
     * rebuilds every zone whose configured size is not zero.
     */
    private var topSize: Int = 0
    private var bottomSize: Int = 0
    private var rightSize: Int = 0
    private var leftSize: Int = 0

    /**
     * Nothing changes during this call: the views are added only when the queued block runs.
     */
    fun scheduleAddBlockers(bannerRoot: FrameLayout?) {
        FAdsScheduler.runLater {
            addAllBlockers(bannerRoot)
        }
    }

    fun scheduleRemoveAllBlockers(bannerRoot: FrameLayout?) {
        FAdsScheduler.runLater {
            removeAllBlockers(bannerRoot)
        }
    }

    /**
     * Matches substrings case-insensitively, so a tag such as "FADS_TOP_extra" also counts. A null
     * tag becomes an empty string and returns false.
     */
    fun isBlockerTag(tag: Any?): Boolean {
        val tagString = tag?.toString().orEmpty()
        return tagString.contains("fads_left", true) ||
            tagString.contains("fads_right", true) ||
            tagString.contains("fads_top", true) ||
            tagString.contains("fads_bottom", true)
    }

    /**
     * Only forgets the four views: they stay attached to their parent and the size caches keep
     * their values. A following add with unchanged sizes therefore creates nothing.
     */
    fun clearReferences() {
        topBlocker = null
        bottomBlocker = null
        rightBlocker = null
        leftBlocker = null
    }

    private fun addAllBlockers(bannerRoot: FrameLayout?) {
        bannerRoot?.let {
            updateTopBlocker(it)
            updateRightBlocker(it)
            updateBottomBlocker(it)
            updateLeftBlocker(it)
        }
    }

    /**
     * Sizes are zeroed before the views are detached, so the next addAllBlockers treats every
     * enabled zone as changed. A null root leaves both the sizes and the views untouched.
     */
    private fun removeAllBlockers(bannerRoot: FrameLayout?) {
        bannerRoot?.let {
            topSize = 0
            bottomSize = 0
            rightSize = 0
            leftSize = 0
            removeTopBlocker(it)
            removeBottomBlocker(it)
            removeRightBlocker(it)
            removeLeftBlocker(it)
        }
    }

    /**
     * With the flag on, the zone is rebuilt only if the configured size differs from the cached
     * one, and the old view is detached first so two top zones never coexist. With the flag off,
     * the view is removed but topSize keeps its value.
     */
    private fun updateTopBlocker(bannerRoot: FrameLayout) {
        if (featureFlagProvider.isEnabled(Feature.BLOCK_BANNER_TOUCH_TOP_SIZE)) {
            if (topSize != fAdsParams.topBlockerSize) {
                topSize = fAdsParams.topBlockerSize
                removeTopBlocker(bannerRoot)
                topBlocker = createBlockerView(
                    root = bannerRoot,
                    layoutParams = createHorizontalLayoutParams(
                        context = bannerRoot.context,
                        sizeDp = fAdsParams.topBlockerSize,
                        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    ),
                    tag = "fads_top",
                )
            }
        } else {
            removeTopBlocker(bannerRoot)
        }
    }

    /**
     * Same steps as the top zone, using the bottom flag, size and tag, which gives a full-width
     * strip pinned to the bottom edge.
     */
    private fun updateBottomBlocker(bannerRoot: FrameLayout) {
        if (featureFlagProvider.isEnabled(Feature.BLOCK_BANNER_TOUCH_BOTTOM_SIZE)) {
            if (bottomSize != fAdsParams.bottomBlockerSize) {
                bottomSize = fAdsParams.bottomBlockerSize
                removeBottomBlocker(bannerRoot)
                bottomBlocker = createBlockerView(
                    root = bannerRoot,
                    layoutParams = createHorizontalLayoutParams(
                        context = bannerRoot.context,
                        sizeDp = fAdsParams.bottomBlockerSize,
                        gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                    ),
                    tag = "fads_bottom",
                )
            }
        } else {
            removeBottomBlocker(bannerRoot)
        }
    }

    /**
     * Builds a full-height strip at the END edge. END follows layout direction, so in a
     * right-to-left layout the strip sits on the left.
     */
    private fun updateRightBlocker(bannerRoot: FrameLayout) {
        if (featureFlagProvider.isEnabled(Feature.BLOCK_BANNER_TOUCH_RIGHT_SIZE)) {
            if (rightSize != fAdsParams.rightBlockerSize) {
                rightSize = fAdsParams.rightBlockerSize
                removeRightBlocker(bannerRoot)
                rightBlocker = createBlockerView(
                    root = bannerRoot,
                    layoutParams = createVerticalLayoutParams(
                        context = bannerRoot.context,
                        sizeDp = fAdsParams.rightBlockerSize,
                        gravity = Gravity.END or Gravity.CENTER_VERTICAL,
                    ),
                    tag = "fads_right",
                )
            }
        } else {
            removeRightBlocker(bannerRoot)
        }
    }

    /**
     * Builds a full-height strip at the START edge, which also follows layout direction.
     */
    private fun updateLeftBlocker(bannerRoot: FrameLayout) {
        if (featureFlagProvider.isEnabled(Feature.BLOCK_BANNER_TOUCH_LEFT_SIZE)) {
            if (leftSize != fAdsParams.leftBlockerSize) {
                leftSize = fAdsParams.leftBlockerSize
                removeLeftBlocker(bannerRoot)
                leftBlocker = createBlockerView(
                    root = bannerRoot,
                    layoutParams = createVerticalLayoutParams(
                        context = bannerRoot.context,
                        sizeDp = fAdsParams.leftBlockerSize,
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL,
                    ),
                    tag = "fads_left",
                )
            }
        } else {
            removeLeftBlocker(bannerRoot)
        }
    }

    /**
     * Builds a non-clickable, non-focusable tagged view and inserts it into root.
     */
    private fun createBlockerView(
        root: FrameLayout,
        layoutParams: FrameLayout.LayoutParams,
        tag: String,
    ): View {
        val view = View(root.context)
        view.apply {
            isClickable = false
            isFocusable = false
            isSelected = false
            isFocusableInTouchMode = false
            setBackgroundColor(blockerColor())
            setOnClickListener(null)
            this.tag = tag
            attachTouchListener(view)
            this.layoutParams = layoutParams
        }

        // Index 1 puts the view above the root's first child and below any later children in
        // FrameLayout drawing order. An empty root gets the view at index 0.
        if (root.childCount >= 1) {
            FAdsLogger.log("FAdsBannerClickZoneBlocker addView pos.1")
            root.addView(view, 1)
        } else {
            FAdsLogger.log("FAdsBannerClickZoneBlocker addView pos.0")
            root.addView(view, 0)
        }
        return view
    }

    /**
     * Reports the tag only on ACTION_DOWN. Returning false leaves the event unconsumed, so this
     * view does not take over the gesture.
     */
    private fun attachTouchListener(view: View) {
        view.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                triggerBlockedZoneIsClicked(view.tag.toString())
            }
            false
        }
    }

    /**
     * Red makes the zones visible when the paint-over flag is on; otherwise they are transparent.
     * The flag is read once, when each view is created.
     */
    private fun blockerColor(): Int {
        return if (featureFlagProvider.isEnabled(Feature.BLOCK_BANNER_TOUCH_IS_NEED_PAINT_OVER_BORDERS)) {
            Color.RED
        } else {
            Color.TRANSPARENT
        }
    }

    /**
     * The width is the configured dp converted to px and capped by the banner width. For example,
     * if dpToPx yields 40 and the banner is 30 px wide, the width is 30. With no bannerSize the
     * cap is 0, so the strip has zero width.
     */
    private fun createVerticalLayoutParams(
        context: Context,
        sizeDp: Int,
        gravity: Int,
    ): FrameLayout.LayoutParams {
        val sizePx = FAdsUtils.dpToPx(context, sizeDp)
        val width = calcSize(sizePx, fAdsParams.bannerSize?.widthPx ?: 0)
        return FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT).also {
            it.gravity = gravity
        }
    }

    /**
     * Uses the same conversion and cap as the vertical case, applied to the height against
     * bannerSize.heightPx.
     */
    private fun createHorizontalLayoutParams(
        context: Context,
        sizeDp: Int,
        gravity: Int,
    ): FrameLayout.LayoutParams {
        val sizePx = FAdsUtils.dpToPx(context, sizeDp)
        val height = calcSize(sizePx, fAdsParams.bannerSize?.heightPx ?: 0)
        return FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height).also {
            it.gravity = gravity
        }
    }

    // A zone larger than the banner is clamped to the banner's size.
    private fun calcSize(value: Int, banner: Int): Int =
        if (value > banner) {
            banner
        } else {
            value
        }

    /**
     * Detaches the view only if one is held, then clears the reference; with no view held the call
     * changes nothing.
     */
    private fun removeTopBlocker(bannerRoot: FrameLayout) {
        topBlocker?.let { bannerRoot.removeView(it) }
        topBlocker = null
    }

    private fun removeBottomBlocker(bannerRoot: FrameLayout) {
        bottomBlocker?.let { bannerRoot.removeView(it) }
        bottomBlocker = null
    }

    private fun removeRightBlocker(bannerRoot: FrameLayout) {
        rightBlocker?.let { bannerRoot.removeView(it) }
        rightBlocker = null
    }

    private fun removeLeftBlocker(bannerRoot: FrameLayout) {
        leftBlocker?.let { bannerRoot.removeView(it) }
        leftBlocker = null
    }
}
