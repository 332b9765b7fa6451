/*
 * value is the int sent as the listener's priority argument, from 0 to 2.
 */
package com.lanbezo.admobmediation

/** The priority passed with every listener event. */
enum class EventPriority(val value: Int) {
    DEFAULT(0),
    IMPORTANT(1),
    DEBUG(2),
}
