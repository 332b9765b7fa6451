package example

import android.app.Activity
import android.net.Uri
import android.os.Looper
import com.dalmelio.xcmp.data.common.remote.dto.FormError
import kotlinx.coroutines.Dispatchers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.ConsentDialogController
import unnamed.ConsentLocalRepositoryImpl
import unnamed.ConsentRemoteDataSource
import unnamed.ConsentStateUseCase
import unnamed.ConsentViewModel
import unnamed.ConsentWebViewClient
import unnamed.InternalKeyStorageRepository
import unnamed.RegistrationConsentRequestUseCase
import unnamed.RenderTimeoutController
import unnamed.ResetConsentUseCase
import unnamed.StateRequestUseCase
import unnamed.UrlSchemeActionUseCase

/**
 * Requests consent from a consent server played on this machine, shows the dialog in an Activity
 * and follows the dialog's write and complete links, printing each callback.
 * Run: mvn -q test -Dtest=ConsentExample
 */
@RunWith(RobolectricTestRunner::class)
class ConsentExample {
        @Test
        fun run() {
                // start() picks a free local port; server.url("/") then gives its root address.
                val server = MockWebServer().apply { start() }
                // One queued response: a status, a baseUrl pointing back at the server, and dialog
                // HTML holding a complete link.
                server.enqueue(MockResponse().setBody(
                        """{"status":2,"baseUrl":"${server.url("/")}","html":"<a href='consent://dialog?action=complete'>OK</a>"}"""
                ))
                val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
                val repository = ConsentLocalRepositoryImpl(InternalKeyStorageRepository(activity))
                // The lambda supplies the device id sent with the request.
                val remote = ConsentRemoteDataSource(server.url("/").toString(), { "example-device" })
                // Dispatchers.Main here runs on Robolectric's main looper, so results come back
                // only when that looper is idled.
                val viewModel = ConsentViewModel(
                        ConsentStateUseCase(), repository, StateRequestUseCase(remote, "state"),
                        RegistrationConsentRequestUseCase(), ResetConsentUseCase(), Dispatchers.Main
                )

                var answered = false
                viewModel.requestConsent(activity,
                        { answered = true; println("requestConsent: success, status ${repository.consentStatus()}") },
                        { error -> answered = true; println("requestConsent: failure $error") })
                // Polls for at most 5 s, idling the main looper and sleeping briefly. The HTTP
                // call runs off the main thread and posts its result back.
                val deadline = System.currentTimeMillis() + 5_000
                while (!answered && System.currentTimeMillis() < deadline) {
                        shadowOf(Looper.getMainLooper()).idle()
                        Thread.sleep(10)
                }
                // takeRequest blocks until the server has recorded a request, then its request
                // line is printed.
                println("server saw: ${server.takeRequest().requestLine}")

                val client = ConsentWebViewClient(activity, viewModel, UrlSchemeActionUseCase())
                val renderer = RenderTimeoutController()
                client.setCallback(object : ConsentDialogController.WebViewCallback {
                        override fun onError(message: String, isFatal: Boolean?) = println("onError: $message ($isFatal)")
                        // A finished page also tells the renderer that rendering completed.
                        override fun onPageFinished() = println("onPageFinished").also { renderer.onRenderFinished() }
                        override fun onWrite(values: Map<String, Any?>) = println("onWrite: $values")
                        override fun onWriteKeys(keys: Set<String>) = println("onWriteKeys: $keys")
                        // Ending the form cancels the render timer.
                        override fun onFinished(error: FormError?) = println("onFinished: $error").also { renderer.cancel() }
                        override fun onInternalWrite(values: Map<String, Any?>) = println("onInternalWrite: $values")
                        override fun onInternalWriteKeys(keys: Set<String>) = println("onInternalWriteKeys: $keys")
                        override fun onBrowser(url: String?) = println("onBrowser: $url")
                })
                renderer.startRendering(client, { println("rendered") }, { println("render timed out") })
                // The shadow WebView records the last loadDataWithBaseURL call, which shows the
                // HTML and base URL the client loaded.
                val page = shadowOf(client.getWebView()).lastLoadDataWithBaseURL
                println("WebView loaded ${page.data} at ${page.baseUrl}")

                // Called by hand, because Robolectric's WebView never finishes a page by itself.
                client.onPageFinished(client.getWebView(), page.baseUrl)
                // The data parameter carries URL-encoded JSON with two values; the printed onWrite
                // or onWriteKeys callbacks show what the client stored.
                val write = "consent://dialog?action=write&data=" + Uri.encode("""{"IABTCF_gdprApplies":1,"IABTCF_TCString":"CP-example"}""")
                // shouldOverrideUrlLoading returns true when the client handles the link itself,
                // instead of letting the WebView navigate.
                println("write link handled: ${client.shouldOverrideUrlLoading(client.getWebView(), write)}")
                println("complete link handled: ${client.shouldOverrideUrlLoading(client.getWebView(), "consent://dialog?action=complete")}")
                // Runs anything the link handlers posted to the main looper before the server
                // shuts down.
                shadowOf(Looper.getMainLooper()).idle()
                server.shutdown()
        }
}
