/*
 * Maps Firebase message objects onto this package's types: title and body are kept, an absent
 * notification stays null, and data is copied with toMap.
 */
package uk.alrenix.push.serialization

fun com.google.firebase.messaging.RemoteMessage.Notification.toNotification(): Notification {
        return Notification(
                title,
                body
        )
}

fun com.google.firebase.messaging.RemoteMessage.toRemoteMessage(): RemoteMessage {
        return RemoteMessage(
                notification?.toNotification(),
                data.toMap()
        )

}
