/*
 * Converts two Firebase messages with toRemoteMessage and prints each result, its toList form and
 * what RemoteMessage.fromList rebuilds from that list. One message carries a notification and a
 * data entry, the other only data. Nothing is asserted; the round trip is left to be compared by
 * eye in the output.
 */
package example

import android.app.Activity
import com.google.firebase.messaging.RemoteMessage as FirebaseMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.alrenix.push.serialization.RemoteMessage
import uk.alrenix.push.serialization.toRemoteMessage

/**
 * Converts two received push messages, as a messaging service would, and prints the results.
 * Run: mvn -q test -Dtest=PushExample
 */
@RunWith(RobolectricTestRunner::class)
class PushExample {
        @Test
        fun run() {
                // The activity is only created and printed; the conversions below do not use it.
                val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
                println("activity: ${activity.javaClass.simpleName} created")
                val withNotification = FirebaseMessage.Builder("device")
                        .setNotification("Daily bonus", "Your reward is waiting")
                        .addData("campaign", "winter")
                        .build()
                // This message has no notification, so its output shows how an absent notification
                // is carried through toList and fromList.
                val dataOnly = FirebaseMessage.Builder("device").addData("sync", "1").build()
                for (message in listOf(withNotification, dataOnly)) {
                        val converted = message.toRemoteMessage()
                        val list = converted.toList()
                        println("converted: $converted")
                        println("as list:   $list")
                        println("read back: ${RemoteMessage.fromList(list)}")
                }
        }
}
