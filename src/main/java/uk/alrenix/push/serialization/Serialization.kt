package uk.alrenix.push.serialization

/**
 * Only the title and body are carried over.
 */
fun com.google.firebase.messaging.RemoteMessage.Notification.toNotification(): Notification {
        val notification = this

        return Notification(
                notification.title,
                notification.body
        )
}

/**
 * A message without a notification payload gives a null notification.
 */
fun com.google.firebase.messaging.RemoteMessage.toRemoteMessage(): RemoteMessage {
        val message = this

        return RemoteMessage(
                message.notification?.toNotification(),
                message.data.toMap()
        )

}
