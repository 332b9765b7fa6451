package state

/** The fullscreen format on screen now, or null. */
object AdsState {
    @Volatile
    var fullscreenOnScreen: String? = null

    fun clear() {
        fullscreenOnScreen = null
    }
}
