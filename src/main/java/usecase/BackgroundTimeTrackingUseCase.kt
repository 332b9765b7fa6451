/*
 * Contract fed by ad callbacks and lifecycle events: logEvent and recordTouch mark the click, and
 * onBackground and onForeground bracket the time away.
 */
package usecase

/**
 * Time spent outside the app after an ad click. A click (or a banner touch) is remembered; when
 * the app comes back, "<click event>_return" reports the seconds away, if the
 * IS_CLICK_RESUME_TIME_HANDLER feature is on.
 */
interface BackgroundTimeTrackingUseCase {
    fun logEvent(eventName: String, params: HashMap<String, String>)
    fun recordTouch(x: Float, y: Float)
    fun onBackground()
    fun onForeground()
}
