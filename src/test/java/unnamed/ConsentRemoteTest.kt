/*
 * Checks the consent network path against a MockWebServer. It covers
 * ConsentViewModel.requestConsent fetching and caching the state, its failure reports, and the
 * POST that registrationFlow sends. It also covers the Gson names of the DTOs. Responses are
 * queued before each call and taken back with takeRequest to inspect what was sent. The Unconfined
 * dispatchers let the tests read callback results right after each call.
 */
package unnamed

import com.dalmelio.xcmp.data.common.remote.dto.FormError
import com.dalmelio.xcmp.data.state.remote.Store
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConsentRemoteTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The server starts while the fixture is built, so its URL is known to the remote data source;
     * stop() shuts it down after each test.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * The lambda supplies "reg-1", which the registration test expects at the start of the
     * register query.
     */
    private val remote = ConsentRemoteDataSource(server.url("/").toString(), { "reg-1" }, Dispatchers.Unconfined)
    private val repository = ConsentLocalRepositoryImpl(InternalKeyStorageRepository(context))
    private val viewModel = ConsentViewModel(
        ConsentStateUseCase(), repository, StateRequestUseCase(remote, "state"),
        RegistrationConsentRequestUseCase(), ResetConsentUseCase(), Dispatchers.Unconfined
    )

    @After
    fun stop() = server.shutdown()

    /**
     * Collects callback results in order: "success" on success, or whatever the failure callback
     * receives, such as a FormError.
     */
    private fun request(): List<Any> = mutableListOf<Any>().also { results ->
        viewModel.requestConsent(context, { results += "success" }, { results += it })
    }

    @Test
    fun requestConsentFetchesTheStateThenUsesTheCache() {
        // The response carries a status of 2, a baseUrl and html, and the assertions below expect
        // all three to be stored.
        server.enqueue(MockResponse().setBody("""{"status":2,"baseUrl":"https://consent.test/","html":"<p>ask</p>"}"""))
        assertEquals(listOf("success"), request())
        // The request path is the base URL plus the "state" name given to StateRequestUseCase.
        assertEquals("/state", server.takeRequest().path)
        assertEquals("<p>ask</p>", repository.getHtmlContent())
        assertEquals("https://consent.test/", repository.getBaseUrl())
        assertEquals(2, InternalKeyStorageRepository(context).consentStatus())

        // The second request must succeed from stored data: no further response is queued, and
        // requestCount stays at 1.
        assertEquals(listOf("success"), request())
        assertEquals(1, server.requestCount)
    }

    @Test
    fun requestConsentFailsWithTheServersProblemOrNoAnswer() {
        // Three answers are queued and used in order by the three requests below: a 403 with
        // problem JSON, a bare 500, and a 200 whose body is not JSON.
        server.enqueue(MockResponse().setResponseCode(403).setBody("""{"title":"Forbidden","detail":"bad token"}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("not json"))
        // Trace: the problem's detail becomes the message with code 1; a 500 without a body gives
        // "Server Error", and an unreadable 200 counts as no answer with code 2.
        assertEquals(listOf(FormError(1, "bad token")), request())
        assertEquals(listOf(FormError(1, "Server Error")), request())
        assertEquals(listOf(FormError(2, "No answer from the consent server")), request())
        // None of the failures stored any HTML.
        assertNull(repository.getHtmlContent())
    }

    @Test
    fun registrationPostsTheRequestWithTheGoogleStoreByDefault() {
        // The store is a shared static, so it is cleared first; the test then shows that
        // registrationFlow sets Store.GOOGLE when none is set.
        PlatformStoreProvider.store = null
        server.enqueue(MockResponse().setBody("""{"status":1}"""))
        val request = RegistrationRequest(ConsentPayload("c1", "tc", null, null))
        // first() blocks until the flow emits once and then cancels the rest of the collection.
        val answer = runBlocking { registrationFlow(remote, context, "token-9", request).first() }

        assertEquals(StateResponse(1, null, null), answer.data)
        assertEquals(Store.GOOGLE, PlatformStoreProvider.store)
        val posted = server.takeRequest()
        assertEquals("POST", posted.method)
        // The query must start with the registration id from the constructor lambda and end with
        // the app token and the Google serial; what lies between is not checked.
        assertTrue(posted.path!!, posted.path!!.startsWith("/register?registrationId=reg-1"))
        assertTrue(posted.path!!, posted.path!!.endsWith("appToken=token-9&serial=google"))
        // Gson leaves null fields out by default, so the two null consent fields are absent from
        // the body.
        assertEquals("""{"consent":{"id":"c1","tcString":"tc"}}""", posted.body.readUtf8())
    }

    @Test
    fun dtosUseTheirJsonNames() {
        val gson = Gson()
        assertEquals(
            """{"id":"1","tcString":"tc","additionalConsent":"ac","customConsent":"cv"}""",
            gson.toJson(ConsentPayload("1", "tc", "ac", "cv"))
        )
        // With id and additionalConsent null and the other two empty, nullIfEmpty is expected to
        // return null.
        assertNull(ConsentPayload(null, "", null, "").nullIfEmpty())
        assertEquals(
            ProblemDetails("about:blank", "Bad", 400, "d"),
            gson.fromJson("""{"type":"about:blank","title":"Bad","status":400,"detail":"d"}""", ProblemDetails::class.java)
        )
        val action = gson.fromJson("""{"type":"open","value":"v"}""", ResponseAction::class.java)
        // The expected toString names StateResponseActionsObject rather than ResponseAction.
        assertEquals("StateResponseActionsObject(type=open, value=v)", action.toString())
    }
}
