/*
 * The events an AdState reports to its observers, covering loading, display and destruction.
 */
package io.bidmachine.rendering.internal.state

internal enum class AdEvent {
    LoadingStarted,
    Loaded,
    FailedToLoad,
    ShowInitiated,
    Shown,
    FailedToShow,
    Clicked,
    Finished,
    Expired,
    Appeared,
    Disappeared,
    Destroyed
}
