package unnamed

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConsentDialogTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own activity,
     * client and empty events list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val repository = ConsentLocalRepositoryImpl(InternalKeyStorageRepository(activity))
    private val remote = ConsentRemoteDataSource("http://localhost/", { "" })
    private val viewModel = ConsentViewModel(
        ConsentStateUseCase(), repository, StateRequestUseCase(remote, "state"),
        RegistrationConsentRequestUseCase(), ResetConsentUseCase(), Dispatchers.Unconfined
    )
    private val events = mutableListOf<String>()
    private val client = ConsentWebViewClient(activity, viewModel, UrlSchemeActionUseCase()).apply {
        setCallback(object : ConsentDialogController.WebViewCallback {
            override fun onError(message: String, isFatal: Boolean?) { events += "error $message $isFatal" }
            override fun onPageFinished() { events += "pageFinished" }
            override fun onWrite(values: Map<String, Any?>) { events += "write $values" }
            override fun onWriteKeys(keys: Set<String>) { events += "writeKeys $keys" }
            override fun onFinished(error: FormError?) { events += "finished $error" }
            override fun onInternalWrite(values: Map<String, Any?>) { events += "internalWrite $values" }
            override fun onInternalWriteKeys(keys: Set<String>) { events += "internalWriteKeys $keys" }
            override fun onBrowser(url: String?) { events += "browser $url" }
        })
    }

    private fun open(query: String) = client.shouldOverrideUrlLoading(client.getWebView(), "consent://dialog?$query")

    @Test
    fun loadsTheCachedHtmlAndRoutesConsentLinks() {
        // Both the base URL and the HTML are stored before loading, so the WebView can receive
        // them together in one loadDataWithBaseURL call.
        repository.setBaseUrl("https://consent.test/")
        repository.setHtmlContent("<p>ask</p>")
        client.loadDialogContent()
        // Robolectric's WebView shadow keeps the last loadDataWithBaseURL call, so the base URL
        // and data can be read back.
        val loaded = shadowOf(client.getWebView()).lastLoadDataWithBaseURL
        assertEquals("https://consent.test/" to "<p>ask</p>", loaded.baseUrl to loaded.data)

        for (query in listOf(
            "action=write&data=" + Uri.encode("""{"IABTCF_gdprApplies":1}"""),
            "action=internal-write&data=" + Uri.encode("""{"k":"v"}"""),
            "action=browser&message=https%3A%2F%2Fexample.org",
            "action=update-baseurl&message=https%3A%2F%2Fnew.test%2F",
            "action=error&message=boom",
            "action=complete",
            "action=other"
        )) assertTrue(query, open(query))
        // Trace: each write action gives two callbacks, the values and then their key set. The
        // error action gives a fatal error and then a finish with code 5 and the same message, and
        // complete finishes with null. Update-baseurl and other add nothing.
        assertEquals(
            listOf(
                "write {IABTCF_gdprApplies=1}", "writeKeys [IABTCF_gdprApplies]",
                "internalWrite {k=v}", "internalWriteKeys [k]", "browser https://example.org",
                "error boom true", "finished FormError(code=5, message=boom)", "finished null"
            ),
            events
        )
        // The update-baseurl link stored its decoded message as the new base URL.
        assertEquals("https://new.test/", repository.getBaseUrl())
        // An ordinary https link is not a consent link, so false leaves the WebView to load it.
        assertFalse(client.shouldOverrideUrlLoading(client.getWebView(), "https://example.org/"))
    }

    @Test
    fun reportsMissingContentAndBadLinks() {
        // With nothing stored, loading reports "Dialog content is empty" with a null fatal flag.
        client.loadDialogContent()
        // An error link without a message is still handled but adds no event, which is why events
        // holds only two entries.
        assertTrue(open("action=error"))
        // JSON that cannot be decoded makes the link unhandled and finishes the dialog with code
        // 1; the rest of that message is not checked.
        assertFalse(open("action=write&data=%7Bbroken"))
        assertEquals(2, events.size)
        assertEquals("error Dialog content is empty null", events[0])
        assertTrue(events[1], events[1].startsWith("finished FormError(code=1, "))
    }

    @Test
    fun recreatesTheWebViewWhenTheSystemReclaimsItsRendererButNotAfterACrash() {
        // Builds a RenderProcessGoneDetail whose didCrash answer is chosen per call; the priority
        // is simply 0.
        fun gone(crashed: Boolean) = object : android.webkit.RenderProcessGoneDetail() {
            override fun didCrash() = crashed
            override fun rendererPriorityAtExit() = 0
        }
        val first = client.getWebView()
        // A renderer that was reclaimed without a crash is handled (true) and replaced, so
        // getWebView must now return another instance; after a crash the client returns false, and
        // Android then ends the app's process.
        assertTrue(client.onRenderProcessGone(first, gone(false)))
        assertTrue(first !== client.getWebView())
        assertFalse(client.onRenderProcessGone(client.getWebView(), gone(true)))
    }

    /**
     * A fake ConsentWebView that counts loadDialogContent calls and records destroy, so the
     * timeout controller can be watched without real rendering.
     */
    private class CountingDialog(activity: Activity) : ConsentWebView {
        private val view = WebView(activity)
        var loads = 0
        var destroyed = false
        override fun getWebView() = view
        override fun setCallback(callback: ConsentDialogController.WebViewCallback) {}
        override fun loadDialogContent() { loads++ }
        override fun destroy() { destroyed = true }
    }

    @Test
    fun renderTimeoutRetriesOnceThenGivesUp() {
        val looper = shadowOf(Looper.getMainLooper())
        val dialog = CountingDialog(activity)
        var timeouts = 0
        RenderTimeoutController().startRendering(dialog, {}, { timeouts++ })
        // After 10 s without a render, the first attempt has timed out and been retried: two loads
        // and no timeout reported yet.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(2 to 0, dialog.loads to timeouts)
        // A further 10 s without a render ends the retry: the timeout callback fires once and the
        // dialog is destroyed.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(1, timeouts)
        assertTrue(dialog.destroyed)

        val rendered = CountingDialog(activity)
        var renders = 0
        // onRenderFinished right after the start stops the timer. After 30 s there is still one
        // load and one render callback, and timeouts stays at 1 from the first part.
        RenderTimeoutController().apply { startRendering(rendered, { renders++ }, { timeouts++ }) }.onRenderFinished()
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(Triple(1, 1, 1), Triple(rendered.loads, renders, timeouts))
    }

    @Test
    fun destroyWatcherFiresOnceForTheNamedActivity() {
        val watched = Robolectric.buildActivity(Activity::class.java).setup()
        var fired = 0
        // The name is given in upper case while the class is android.app.Activity, so the test
        // expects the match to ignore case.
        ActivityDestroyWatcher("ANDROID.APP.ACTIVITY") { fired++ }.registerLifecycleCallbacks(watched.get())
        watched.pause().stop().destroy()
        // A second activity of the same class is also destroyed, yet fired must stay at 1, so the
        // watcher fires only once.
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        assertEquals(1, fired)
    }
}
