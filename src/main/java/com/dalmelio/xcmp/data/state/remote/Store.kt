/*
 * One store value, sent as its lowercase name, so GOOGLE is sent as "google".
 */
package com.dalmelio.xcmp.data.state.remote

/**
 * The app store the app was published to, as sent with a registration.
 */
enum class Store {
    GOOGLE;

    fun value(): String = name.lowercase()
}
