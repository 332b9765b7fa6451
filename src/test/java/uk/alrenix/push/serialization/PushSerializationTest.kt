/*
 * Checks the conversion from the Firebase RemoteMessage to this package's RemoteMessage, and the
 * list forms of messages and notification settings. toList puts each field at a fixed position,
 * and fromList reads the fields back from the same positions. An equal object after the round trip
 * therefore shows that order and count agree, and a list too short for the fields must throw.
 */
package uk.alrenix.push.serialization

import com.google.firebase.messaging.RemoteMessage as FirebaseMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PushSerializationTest {
        @Test
        fun convertsAndRoundTripsMessages() {
                val message = FirebaseMessage.Builder("x")
                        .setNotification("Title", "Body")
                        .addData("k", "v")
                        .build()
                        .toRemoteMessage()
                // The title and body are expected in Notification, and the data map is expected to
                // be carried over unchanged.
                assertEquals(RemoteMessage(Notification("Title", "Body"), mapOf("k" to "v")), message)
                assertEquals(message, RemoteMessage.fromList(message.toList()))

                val dataOnly = FirebaseMessage.Builder("x").addData("a", "1").build().toRemoteMessage()
                assertNull(dataOnly.notification)
                // A missing notification keeps its slot as null at index 0, so the list always has
                // the data map at index 1.
                assertEquals(listOf(null, mapOf("a" to "1")), dataOnly.toList())
        }

        @Test
        fun settingsKeepEveryFieldInItsPlace() {
                // The values are mixed, with a null at index 6, so a field shifted by one position
                // would break the equality check at the end.
                val settings = UNNotificationSettings(
                        UNAuthorizationStatus.PROVISIONAL,
                        UNNotificationSetting.ENABLED,
                        UNNotificationSetting.DISABLED,
                        UNNotificationSetting.NOT_SUPPORTED,
                        UNNotificationSetting.ENABLED,
                        UNNotificationSetting.DISABLED,
                        null,
                        UNAlertStyle.BANNER,
                        UNShowPreviewsSetting.WHEN_AUTHENTICATED,
                        UNNotificationSetting.NOT_SUPPORTED,
                        true,
                        UNNotificationSetting.ENABLED
                )
                val list = settings.toList()
                // Twelve constructor arguments give twelve list entries; indices 7 and 10
                // spot-check the alert style and the Boolean.
                assertEquals(12, list.size)
                assertEquals(UNAlertStyle.BANNER, list[7])
                assertEquals(true, list[10])
                assertEquals(settings, UNNotificationSettings.fromList(list))
        }

        @Test(expected = IndexOutOfBoundsException::class)
        fun shortListIsRejected() {
                // fromList is expected to throw IndexOutOfBoundsException when the data slot at
                // index 1 is missing.
                RemoteMessage.fromList(listOf(null))
        }
}
