/*
 * Starts the AdMob facade as a game would and prints every callback it makes. The listener is set
 * before initializeConfig so the init callback is caught. Banner, interstitial and rewarded are
 * enabled after init, and each show is followed by pump, which advances the Robolectric clock so
 * loads, shows and delayed callbacks run before the next step. Destroying the activity at the end
 * runs the facade's teardown.
 */
package example

import android.app.Activity
import android.os.Looper
import android.view.View
import com.lanbezo.admobmediation.FAdsAdmob
import com.lanbezo.admobmediation.FAdsAdmobMediationListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the AdMob module the way a game does: listener, default config, banner, interstitial
 * and rewarded on, then shows each and prints every listener call.
 * Run: mvn -q test -Dtest=AdmobExample
 */
@RunWith(RobolectricTestRunner::class)
class AdmobExample {
    /**
     * Events carry string maps here, and each callback is printed in full or by name only.
     */
    private val listener = object : FAdsAdmobMediationListener {
        override fun FAdsEvent(eventName: String, params: HashMap<String, String>, priority: Int) = println("event $eventName $params")
        override fun FAdsEventImmediately(eventName: String, params: HashMap<String, String>, priority: Int) = println("immediate $eventName")
        override fun FAdsEventImmediatelyAdjust(eventName: String, params: HashMap<String, String>, priority: Int) = println("adjust $eventName")
        override fun FAdsAdMobInitialized() = println("initialized")
        override fun FAdsBannerPosition(banner: View, width: Int, height: Int) = println("banner position ${width}x$height")
        override fun FAdsStartedFullscreen() = println("started fullscreen")
        override fun FAdsEndedFullscreen() = println("ended fullscreen")
        override fun FAdsShouldReward() = println("should reward")
    }

    /**
     * Advances the main-looper clock by the given seconds, running each task that comes due.
     */
    private fun pump(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        FAdsAdmob.setListener(listener)
        // A null config makes the facade use its default, as the class comment says.
        FAdsAdmob.initializeConfig(activity, null, null, "A")
        pump(1)
        println("isInit: ${FAdsAdmob.isInit()}")
        FAdsAdmob.fadsEnableBanner(activity, true)
        FAdsAdmob.fadsEnableInterstitial(activity, true)
        FAdsAdmob.fadsEnableRewarded(activity, true)
        FAdsAdmob.bannerShow(activity, "main", "level_1")
        // Gives the three formats time to request and load before their states are printed.
        pump(3)
        // Printed before and after the shows, so the two lines can be compared.
        println("interstitial state: ${FAdsAdmob.interstitialReadyStatus()}, rewarded state: ${FAdsAdmob.rewardedReadyStatus()}")
        FAdsAdmob.interstitialShow("level_end", "level_1")
        pump(5)
        FAdsAdmob.rewardedShow("bonus", "level_1")
        pump(5)
        println("interstitial state: ${FAdsAdmob.interstitialReadyStatus()}, rewarded state: ${FAdsAdmob.rewardedReadyStatus()}")
        println("LTV revenue: ${FAdsAdmob.getLTVRevenue(activity)}")
        // Pause, stop and destroy in lifecycle order. The final pump lets the teardown callbacks
        // run.
        controller.pause().stop().destroy()
        pump(1)
    }
}
