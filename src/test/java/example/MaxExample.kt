/*
 * Drives the FAdsApplovinMax facade through a game-like sequence and prints every listener call it
 * makes. The listener is set before the first init, so no callback can come before it. After each
 * step that may queue work, idle() drains the main looper, so queued callbacks print under the
 * matching label. Init runs twice, first with no config and then with a JSON config under the
 * "max" key. The banner, interstitial and rewarded formats follow, and each is enabled before it
 * is shown.
 */
package example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.lanbezo.applovinmax.FAdsApplovinMax
import com.lanbezo.applovinmax.FAdsApplovinMaxListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.HashMap

/**
 * Starts the AppLovin MAX module as a game would (bundled config, then one passed in), shows a
 * banner, an interstitial and a rewarded ad, and prints every listener call.
 * Run: mvn -q test -Dtest=MaxExample
 */
@RunWith(RobolectricTestRunner::class)
class MaxExample {
    /**
     * Every callback only prints, so the output records their order; the Adjust variant leaves out
     * its params.
     */
    private val listener = object : FAdsApplovinMaxListener {
        override fun FAdsEvent(event: String, params: HashMap<*, *>, priority: Int) = println("  FAdsEvent $event $params")
        override fun FAdsEventImmediately(event: String, params: HashMap<*, *>, priority: Int) = println("  FAdsEventImmediately $event $params")
        override fun FAdsEventImmediatelyAdjust(event: String, params: HashMap<*, *>, priority: Int) = println("  FAdsEventImmediatelyAdjust $event")
        override fun FAdsMaxInitialized() = println("  FAdsMaxInitialized")
        override fun FAdsBannerPosition(container: View, widthPx: Int, heightPx: Int) = println("  FAdsBannerPosition ${widthPx}x$heightPx")
        override fun FAdsOnImpressionRevenue(adType: Int, revenue: String) = println("  FAdsOnImpressionRevenue $adType $revenue")
        override fun FAdsShouldReward() = println("  FAdsShouldReward")
        override fun FAdsEndedFullscreen() = println("  FAdsEndedFullscreen")
    }

    /**
     * Prints the label first and then runs everything queued on the main looper, so callbacks
     * caused by the preceding calls appear beneath it.
     */
    private fun idle(label: String) {
        println(label)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        FAdsApplovinMax.setListener(listener)
        // Null for both the config and its key, with "bundled" as the last argument, exercises the
        // path named by the label below.
        FAdsApplovinMax.init(activity, null, null, "bundled")
        idle("init with the bundled config:")
        println("initialized: ${FAdsApplovinMax.isModuleInitialized()}")

        // The JSON holds initKey and one ad unit per format under "max", the same key passed as
        // the third argument.
        FAdsApplovinMax.init(activity, """{"max":{"initKey":"k2","adUnits":{"banner":"b2","interstitial":"i2","rewarded":"r2"}}}""", "max", "passed")
        idle("init with a config passed in:")

        FAdsApplovinMax.setBannerEnabled(activity, true)
        FAdsApplovinMax.showBanner(activity, "menu", null)
        idle("banner enabled and shown:")
        println("banner height: ${FAdsApplovinMax.getBannerHeight(activity)}dp")
        // The container is found on the decor view by its "main_banner_container" tag, and its
        // first child is taken; if no view carries that tag, findViewWithTag gives null and this
        // line throws.
        val banner = activity.window.decorView.findViewWithTag<ViewGroup>("main_banner_container").getChildAt(0)
        println("banner clicked:")
        // performClick runs the click listener synchronously, so any click callback prints right
        // after "banner clicked:".
        banner.performClick()
        FAdsApplovinMax.hideBanner()
        idle("banner hidden:")
        // The same view reference is checked after hideBanner and the drain, so this shows whether
        // hiding changed its visibility.
        println("banner visible: ${banner.visibility == View.VISIBLE}")

        FAdsApplovinMax.setInterstitialEnabled(activity, true)
        FAdsApplovinMax.setRewardedEnabled(activity, true)
        idle("interstitial and rewarded enabled:")
        // Both states are read before either ad is shown; "level_end" is the placement shown
        // below.
        println("interstitial state: ${FAdsApplovinMax.getInterstitialState("level_end")}, rewarded state: ${FAdsApplovinMax.getRewardedState()}")
        FAdsApplovinMax.showInterstitial("level_end", "1")
        idle("interstitial shown:")
        FAdsApplovinMax.showRewarded("bonus", null)
        idle("rewarded shown:")
        // The interstitial eCPM is read last, after an interstitial has been shown.
        println("interstitial eCPM: ${FAdsApplovinMax.getInterstitialEcpm(activity)}")
    }
}
