package com.lanbezo.applovinmax

/** Priority handed with every listener event; IMPORTANT events should not be sampled away. */
enum class EventPriority(val value: Int) {
    DEFAULT(0),
    IMPORTANT(1)
}
