/*
 * Holds a snapshot of notification permission and per-feature settings, with every field nullable,
 * and converts it to and from a flat twelve-slot list. toList writes fields in declaration order
 * and fromList reads the same indices back, so the two methods form a pair. Adding, removing or
 * reordering a field means changing both index sequences together, or values land in the wrong
 * property.
 */
package uk.alrenix.push.serialization

data class UNNotificationSettings(
        val authorizationStatus: UNAuthorizationStatus?,
        val soundSetting: UNNotificationSetting?,
        val badgeSetting: UNNotificationSetting?,
        val alertSetting: UNNotificationSetting?,
        val notificationCenterSetting: UNNotificationSetting?,
        val lockScreenSetting: UNNotificationSetting?,
        val carPlaySetting: UNNotificationSetting?,
        val alertStyle: UNAlertStyle?,
        val showPreviewsSetting: UNShowPreviewsSetting?,
        val criticalAlertSetting: UNNotificationSetting?,
        val providesAppNotificationSettings: Boolean?,
        val announcementSetting: UNNotificationSetting?
) {
        /**
         * Slot order is the contract with fromList: authorizationStatus is at 0 and
         * announcementSetting at 11, and providesAppNotificationSettings is the only Boolean, at
         * 10.
         */
        fun toList(): List<Any?> {
                return listOf(
                        authorizationStatus,
                        soundSetting,
                        badgeSetting,
                        alertSetting,
                        notificationCenterSetting,
                        lockScreenSetting,
                        carPlaySetting,
                        alertStyle,
                        showPreviewsSetting,
                        criticalAlertSetting,
                        providesAppNotificationSettings,
                        announcementSetting
                )
        }

        companion object {
                /**
                 * Each slot is cast with as T?, so null passes and a mistyped value throws
                 * ClassCastException. A list with fewer than twelve entries throws
                 * IndexOutOfBoundsException, and extra trailing entries are ignored.
                 */
                fun fromList(list: List<Any?>): UNNotificationSettings {
                        return UNNotificationSettings(
                                authorizationStatus = list[0] as UNAuthorizationStatus?,
                                soundSetting = list[1] as UNNotificationSetting?,
                                badgeSetting = list[2] as UNNotificationSetting?,
                                alertSetting = list[3] as UNNotificationSetting?,
                                notificationCenterSetting = list[4] as UNNotificationSetting?,
                                lockScreenSetting = list[5] as UNNotificationSetting?,
                                carPlaySetting = list[6] as UNNotificationSetting?,
                                alertStyle = list[7] as UNAlertStyle?,
                                showPreviewsSetting = list[8] as UNShowPreviewsSetting?,
                                criticalAlertSetting = list[9] as UNNotificationSetting?,
                                providesAppNotificationSettings = list[10] as Boolean?,
                                announcementSetting = list[11] as UNNotificationSetting?
                        )
                }
        }
}
