/*
 * Robolectric tests of the request layer. They cover error classes chosen by HTTP status and by a
 * panel's error_code, parsers for each response shape, the token and user code added to requests,
 * and job polling. Suspending calls go through await, which launches them on the main dispatcher
 * and idles the main looper in 500 ms steps until they finish or 10 s of real time pass. Canned
 * responses come from response(), so the parsers and error mapping run without a server. Setup
 * signs in, restores the login and clears the user code; the @After method clears the user code
 * again.
 */
package com.ralrevio.virtualkeypad

import android.os.Looper
import com.ralrevio.virtualkeypad.api.API
import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.AuthenticationError
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.api.NetworkError
import com.ralrevio.virtualkeypad.api.PanelBusyError
import com.ralrevio.virtualkeypad.api.PanelConnectError
import com.ralrevio.virtualkeypad.api.ParseError
import com.ralrevio.virtualkeypad.api.RejectionError
import com.ralrevio.virtualkeypad.api.UserCodeError
import com.ralrevio.virtualkeypad.api.VKAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.JobStatusManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.models.WidgetOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.cloud.CloudServer
import java.net.UnknownHostException
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Before
    fun signedIn() {
        // Restoring the login after Screens.signedIn is what makes API.authorize find the token
        // demo-token-1.
        Screens.signedIn()
        LoginManager.restoreLogin()
        // The user code starts null, so only a test that sets it gets auth_user_code added.
        ControlSystemsManager.currentUsercode = null
    }

    @After
    fun noUsercode() {
        // The user code lives on the ControlSystemsManager singleton, so it is cleared for
        // whatever test runs next.
        ControlSystemsManager.currentUsercode = null
    }

    /** Runs [block] on the main dispatcher as the app does, letting the main clock run on. */
    private fun <T> await(block: suspend () -> T): Result<T> {
        // The local cloud server has to be listening before any request goes out.
        CloudServer.ensureStarted()
        var result: Result<T>? = null
        // runCatching keeps a failure as a Result, so tests can read the exception instead of the
        // coroutine crashing.
        GlobalScope.launch(Dispatchers.Main) { result = runCatching { block() } }
        val end = System.currentTimeMillis() + 10_000
        // Each pass advances the main looper by 500 ms of its clock, then sleeps 2 ms of real time
        // so network threads can deliver. The loop stops after 10 s of wall time.
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(2)
        }
        // A call that never finishes throws IllegalStateException here instead of returning a
        // failed Result.
        return result ?: error("no result")
    }

    /** A response as the request layer leaves it. */
    private fun response(status: Int, body: Any?) = APIResponse().apply {
        statusCode = status
        // Start and end are the same instant; only the status and the body matter to the code
        // under test.
        startTime = Date(); endTime = Date()
        when (body) {
            is JSONObject -> `object` = body
            is JSONArray -> array = body
        }
    }

    /**
     * The name alone tells apart which parser produced which option.
     */
    private fun option(name: String) = JSONObject().put("type", "FAVORITE").put("number", "1").put("name", name)

    @Test
    fun failedRequestsBecomeErrorsByStatus() {
        val missing = await { VKAPI.get("/v2/nothing_here").await() }.exceptionOrNull()
        assertTrue(missing.toString(), missing is MissingError)
        // The error carries the response, and its status is 404.
        assertEquals(404, (missing as APIError).response!!.statusCode)

        val refused = await {
            // A wrong password at authenticate gives an AuthenticationError, not a generic one.
            API.post("https://api.keypad-cloud.example/v3/authenticate",
                JSONObject().put("user", JSONObject().put("email", "demo@example.com").put("password", "wrong"))).await()
        }.exceptionOrNull()
        assertTrue(refused.toString(), refused is AuthenticationError)

        // Nothing listens on that port: no response at all.
        val unreachable = await { API.get("https://api.keypad-cloud.example:9/v2/about_me", mapOf()).await() }.exceptionOrNull()
        assertTrue(unreachable.toString(), unreachable is NetworkError)
        // No response is recorded as status code 0.
        assertEquals(0, (unreachable as APIError).response!!.statusCode)
    }

    @Test
    fun rejectedPanelCommandsMapToTheirCause() {
        // Wraps the canned response in a RejectionError and asks errorFor which error it maps to.
        fun mapped(status: Int, body: JSONObject? = null) = APIParser.errorFor(RejectionError(response(status, body)))
        // error_code 7 maps to connect, 1 to busy and 9 to user code. Codes 8 and 42 stay plain
        // RejectionError.
        val codes = mapOf(7 to PanelConnectError::class.java, 1 to PanelBusyError::class.java,
            9 to UserCodeError::class.java, 8 to RejectionError::class.java, 42 to RejectionError::class.java)
        codes.forEach { (code, type) -> assertEquals("error_code $code", type, mapped(200, JSONObject().put("error_code", code)).javaClass) }
        // Code 8 keeps its class but takes the operation-cancelled message.
        assertEquals(Screens.app.getString(R.string.operation_cancelled), mapped(200, JSONObject().put("error_code", 8)).message)
        // Status decides before error_code: 0 maps to network, 401 to authentication and 404 to
        // missing.
        assertEquals(NetworkError::class.java, mapped(0).javaClass)
        assertEquals(AuthenticationError::class.java, mapped(401).javaClass)
        assertEquals(MissingError::class.java, mapped(404).javaClass)

        // Only rejections are remapped; other errors and plain exceptions keep their identity.
        val other = APIError(response(500, JSONObject().put("error_code", 7)))
        // A 500 APIError with error_code 7 comes back as the same object, because only a
        // RejectionError is remapped.
        assertSame(other, APIParser.errorFor(other))
        // UnknownHostException is the one plain exception turned into a NetworkError, a new
        // object.
        assertEquals(NetworkError::class.java, APIParser.errorFor(UnknownHostException()).javaClass)
        val plain = IllegalStateException()
        assertSame(plain, APIParser.errorFor(plain))
        val dropped = java.io.IOException("connection reset")
        // Any other IOException is returned unchanged.
        assertSame(dropped, APIParser.errorFor(dropped))
    }

    @Test
    fun parsersReadEachResponseShapeAndRejectTheOthers() {
        // The v2 array parser reads a top-level array whose elements wrap the model under
        // widget_option.
        val v2 = APIParser.v2ArrayParser.parse(response(200, JSONArray().put(JSONObject().put("widget_option", option("A")))), WidgetOption::class.java)
        assertEquals(listOf("A"), v2.map { it.name })
        // The named parser reads the array under options, the value parser the array under value,
        // and the response singleton parser the object at response.option.
        val named = APIParser.namedArrayParser.parse(response(200, JSONObject().put("options", JSONArray().put(option("B")))), WidgetOption::class.java)
        assertEquals(listOf("B"), named.map { it.name })
        val value = APIParser.valueArrayParser.parse(response(200, JSONObject().put("value", JSONArray().put(option("C")))), WidgetOption::class.java)
        assertEquals(listOf("C"), value.map { it.name })
        val inResponse = APIParser.responseSingletonParser.parse(
            response(200, JSONObject().put("response", JSONObject().put("option", option("D")))), WidgetOption())
        assertEquals("D", inResponse.name)

        // A body of the wrong shape is a parse error that carries the response.
        val objectForArray = response(200, JSONObject().put("options", JSONArray()))
        // An object body where the v2 parser expects an array.
        val wrong = runCatching { APIParser.v2ArrayParser.parse(objectForArray, WidgetOption::class.java) }.exceptionOrNull()
        assertTrue(wrong is ParseError)
        // The ParseError carries the same response instance that was parsed.
        assertSame(objectForArray, (wrong as ParseError).response)
        // A model missing a required field is a parse error too; an empty object is a plain API error.
        val broken = runCatching { APIParser.namedSingletonParser.parse(response(200, JSONObject().put("option", JSONObject())), WidgetOption()) }
        assertTrue(broken.exceptionOrNull() is ParseError)
        // With no option key at all, the error is an APIError but not a ParseError.
        val empty = runCatching { APIParser.namedSingletonParser.parse(response(200, JSONObject()), WidgetOption()) }.exceptionOrNull()
        assertTrue(empty is APIError && empty !is ParseError)
    }

    @Test
    fun requestsCarryTheSessionsTokenAndUserCode() {
        // A missing auth_token is added from the session; one already given, such as other, is
        // kept.
        assertEquals("demo-token-1", API.authorize(mapOf("a" to 1))["auth_token"])
        assertEquals("other", API.authorize(mapOf("auth_token" to "other"))["auth_token"])
        // The header form uses the key auth-token, with a hyphen.
        assertEquals("demo-token-1", API.authorizeHeader(null)["auth-token"])
        // The IGNORE_AUTH marker suppresses the token and is itself removed from the result.
        val marked = API.authorize(JSONObject().put(API.IGNORE_AUTH, true), "t")
        assertFalse(marked.has("auth_token") || marked.has(API.IGNORE_AUTH))

        ControlSystemsManager.currentUsercode = "1234"
        // VKAPI also adds auth_user_code from the current user code, unless the request already
        // has one such as 9999.
        assertEquals("1234", VKAPI.authorize(mapOf<String, Any?>())["auth_user_code"])
        assertEquals("9999", VKAPI.authorize(mapOf<String, Any?>("auth_user_code" to "9999"))["auth_user_code"])
        assertEquals("1234", VKAPI.authorize(JSONObject(), "t").getString("auth_user_code"))
        // The URL form appends both values as query parameters, token first.
        assertEquals("https://x.example/a?auth_token=demo-token-1&auth_user_code=1234", API.authorize("https://x.example/a"))

        // Logged out, neither the map form nor the JSON form gets a token.
        LoginManager.loggedIn = false
        assertFalse(API.authorize(mapOf()).containsKey("auth_token"))
        assertFalse(API.authorize(JSONObject(), "t").has("auth_token"))
    }

    @Test
    fun jobPollingFollowsOnlyResponsesThatNameAJob() {
        val list = response(200, JSONArray().put(1))
        // An array body names no job, so the same response is returned.
        assertSame(list, await { JobStatusManager.waitOnJob(list) }.getOrThrow())
        val noJob = response(200, JSONObject().put("done", true))
        // An object without a job id is returned as is.
        assertSame(noJob, await { JobStatusManager.waitOnJob(noJob) }.getOrThrow())
        // A response with status 0 fails as a NetworkError instead of being polled.
        assertTrue(await { JobStatusManager.waitOnJob(response(0, null)) }.exceptionOrNull() is NetworkError)

        // The id may also come as job.uuid.
        val nested = response(200, JSONObject().put("job", JSONObject().put("uuid", "job-success")))
        // The result still carries job.uuid, so the id under job was followed to completion.
        assertEquals("job-success", await { JobStatusManager.waitOnJob(nested) }.getOrThrow().`object`!!.getJSONObject("job").getString("uuid"))

        // A staged job ends when its stage is reached; a refusal or an end without the stage fails.
        fun staged(id: String) = await { JobStatusManager.waitOnStagedJob(response(200, JSONObject().put("job_number", id)), "listen_ready") }
        // Reaching the stage ends the wait, and the returned body shows that stage.
        assertEquals("listen_ready", staged("stage-ready").getOrThrow().`object`!!.getString("stage"))
        // A refused job fails as a RejectionError.
        assertTrue(staged("job-error").exceptionOrNull() is RejectionError)
        val ended = staged("stage-done").exceptionOrNull()
        // A job that ends without reaching the stage fails as an APIError that is not a
        // RejectionError.
        assertTrue(ended is APIError && ended !is RejectionError)
    }
}
