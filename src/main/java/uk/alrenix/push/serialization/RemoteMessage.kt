/*
 * Carries an optional notification and optional string map, and flattens to and rebuilds from a
 * two-slot list.
 */
package uk.alrenix.push.serialization

data class RemoteMessage(
        val notification: Notification?,
        val data: Map<String, String>?
) {
        fun toList(): List<Any?> {
                return listOf(notification, data)
        }

        companion object {
                /**
                 * Reads slot 0 then slot 1; a list shorter than two throws
                 * IndexOutOfBoundsException.
                 */
                fun fromList(list: List<Any?>): RemoteMessage {
                        return RemoteMessage(
                                notification = list[0] as Notification?,
                                data = list[1] as Map<String, String>?
                        )
                }
        }
}
