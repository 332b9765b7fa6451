package uk.alrenix.push.serialization

/**
 * The visible part of a push message: its title and body.
 */
data class Notification(
        val title: String?,
        val body: String?
)
