/*
 * Checks the ad state objects with a Recorder observer that keeps every AdEvent in order.
 * DefaultAdState is expected to notify once per real change and to return false from calls that
 * change nothing. After destroy, it is expected to stay silent and to drop new observers.
 * CoroutineAdState also owns a coroutine scope that destroy must cancel; the Unconfined dispatcher
 * runs launched code at once, so no looper draining is needed.
 */
package io.bidmachine.rendering.internal.state

import io.bidmachine.rendering.internal.CoroutineDispatchers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdStateTest {

    private class Recorder : AdStateObserver {
        val events = mutableListOf<AdEvent>()
        override fun onStateChanged(source: AdState, event: AdEvent) {
            events += event
        }
    }

    @Test
    fun loadShowAndDestroyTellTheObserverOncePerChange() {
        val state = DefaultAdState("banner")
        val recorder = Recorder().also(state::addObserver)
        // Walks the whole life cycle once; each call must add exactly one event, in the order of
        // the list below.
        state.startLoading()
        state.completeLoad(true)
        assertTrue(state.isReady())
        state.initiateShow()
        state.show()
        state.setAppeared(true)
        state.click()
        state.setAppeared(false)
        state.finish()
        state.expire()
        state.destroy()
        assertEquals(
            listOf(
                AdEvent.LoadingStarted, AdEvent.Loaded, AdEvent.ShowInitiated, AdEvent.Shown,
                AdEvent.Appeared, AdEvent.Clicked, AdEvent.Disappeared, AdEvent.Finished,
                AdEvent.Expired, AdEvent.Destroyed
            ),
            recorder.events
        )
        // After the sequence ends with destroy, isReady must be false, although it was true right
        // after the load.
        assertFalse(state.isReady())
    }

    @Test
    fun repeatedCallsNotifyOnlyWhereTheRulesSaySo() {
        val state = DefaultAdState("video")
        val recorder = Recorder().also(state::addObserver)
        // The first completeLoad(false) reports FailedToLoad and returns true; a second
        // completeLoad(true) returns false and adds no event, yet isReady reads true afterwards.
        assertTrue(state.completeLoad(false))
        assertFalse(state.completeLoad(true))
        assertTrue(state.isReady())
        // show() is accepted without any earlier initiateShow, and repeating it returns false and
        // adds nothing.
        assertTrue(state.show())
        assertFalse(state.show())
        // Reporting disappearance for an ad that never appeared returns false and adds no
        // Disappeared event.
        assertFalse(state.setAppeared(false))
        // Unlike show and failToShow, initiateShow is not deduplicated: both calls add
        // ShowInitiated.
        state.initiateShow()
        state.initiateShow()
        assertTrue(state.failToShow())
        assertFalse(state.failToShow())
        assertEquals(
            listOf(AdEvent.FailedToLoad, AdEvent.Shown, AdEvent.ShowInitiated, AdEvent.ShowInitiated,
                AdEvent.FailedToShow),
            recorder.events
        )
    }

    @Test
    fun afterDestroyNothingIsToldAndNewObserversAreDropped() {
        val state = DefaultAdState("native")
        val recorder = Recorder().also(state::addObserver)
        state.destroy()
        val late = Recorder().also(state::addObserver)
        // The && operator short-circuits, so completeLoad runs only if startLoading returned true;
        // either way the result must be false once the state is destroyed.
        assertFalse(state.startLoading() && state.completeLoad(true))
        // A second destroy must not add another Destroyed event.
        state.destroy()
        assertEquals(listOf(AdEvent.Destroyed), recorder.events)
        assertEquals(emptyList<AdEvent>(), late.events)
        assertFalse(state.isReady())
    }

    @Test
    fun destroyCancelsTheScopeAndStillReachesLaterObservers() {
        // With Dispatchers.Unconfined, the launched job starts at once and is already suspended in
        // awaitCancellation when destroy runs.
        val state = CoroutineAdState("interstitial", CoroutineDispatchers(Dispatchers.Unconfined))
        val job = state.scope.launch { awaitCancellation() }
        // The observer is added after the scope is in use, and it must still receive Destroyed.
        val recorder = Recorder().also(state::addObserver)
        state.destroy()
        assertTrue(job.isCancelled)
        assertEquals(listOf(AdEvent.Destroyed), recorder.events)
    }

    @Test
    fun scopeOfAnAlreadyDestroyedStateIsCancelledAtOnce() {
        val state = CoroutineAdState("rewarded", CoroutineDispatchers(Dispatchers.Unconfined))
        // The scope is first touched after destroy and must already be inactive.
        state.destroy()
        assertFalse(state.scope.isActive)
    }
}
