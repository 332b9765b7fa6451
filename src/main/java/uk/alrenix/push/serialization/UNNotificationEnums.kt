/*
 * Plain enums that name the states of iOS notification settings: authorization, per-feature
 * setting, alert style and preview policy.
 */
package uk.alrenix.push.serialization

/**
 * Mirrors of the iOS notification-settings enums carried in [UNNotificationSettings].
 */
enum class UNAuthorizationStatus {
        NOT_DETERMINED,
        DENIED,
        AUTHORIZED,
        PROVISIONAL,
        EPHEMERAL
}

/**
 * A shared three-way value for individual features: unsupported, off or on.
 */
enum class UNNotificationSetting {
        NOT_SUPPORTED,
        DISABLED,
        ENABLED
}

enum class UNAlertStyle {
        NONE,
        BANNER,
        ALERT
}

enum class UNShowPreviewsSetting {
        ALWAYS,
        WHEN_AUTHENTICATED,
        NEVER
}
