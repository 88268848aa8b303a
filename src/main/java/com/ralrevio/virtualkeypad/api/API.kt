/*
 * Wraps the app's HTTP traffic in suspend functions that each return a Deferred APIResponse. Most
 * verbs create a Volley request through a generate helper. That helper encodes the URL with
 * makeUrl, creates and logs an APIResponse, and sends Volley failures to handleError, then adds
 * the request to the shared queue together with the suspended continuation. callForm, call and
 * getStream use the shared OkHttpClient instead. The authorize overloads put the current
 * LoginManager token into maps, JSON bodies, URLs or headers, which callers then pass to these
 * verbs.
 */
package com.ralrevio.virtualkeypad.api

import android.content.pm.PackageManager
import android.net.Uri

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.Volley
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.helpers.PrivacyHelper
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager

import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.nio.charset.Charset
import java.util.Date

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * All members live in the companion object, so callers use them as API.get, API.post and so on
 * without creating an instance.
 */
open class API {
    companion object {

        /**
         * A key a caller puts into a JSON body to stop the JSONObject authorize overload from
         * adding auth_token; that overload then removes the key, so it is never sent.
         */
        const val IGNORE_AUTH = "ignore_auth"
        /**
         * One Volley queue is shared by every Volley-based verb. It is created from the
         * application instance the first time the companion object is touched, so that instance
         * must already exist by then.
         */
        val queue = Volley.newRequestQueue(VirtualKeypadApplication.instance)
        /**
         * Stays null if building the client throws. In that case call resumes with status 0 and an
         * empty body, and getStream closes its channel without sending anything, because both
         * reach the client through safe calls.
         */
        var httpClient : OkHttpClient? = null

        /**
         * Runs once with the companion initializer, so every OkHttp call made here passes through
         * an APIInterceptor.
         */
        init {
            try {
                httpClient = OkHttpClient.Builder()
                    .addInterceptor(APIInterceptor()).build()
            } catch (e : Exception) {

            }
        }

        /**
         * Adds the token only when logged in and the caller has not set auth_token already.
         * LoginManager.authToken must be non-null whenever loggedIn is true. The passed map is
         * copied, not modified.
         */
        fun authorize(params: Map<String, Any?>?): MutableMap<String, Any?> {
            // A null map gives a new empty map, so the result is always a fresh mutable map that
            // the caller must use in place of its own.
            val values = params?.toMutableMap() ?: HashMap<String, Any?>()
            if (LoginManager.loggedIn) {
                if (!values.containsKey("auth_token")) {
                    values["auth_token"] = LoginManager.authToken!!
                }
            }
            return values
        }

        /**
         * Unlike the map overload, this one changes and returns the passed object when it is
         * non-null. It checks for the IGNORE_AUTH marker rather than an existing auth_token, so
         * while logged in a caller's own auth_token is overwritten.
         */
        fun authorize(p: JSONObject?, tag: String): JSONObject {
            val params = p ?: JSONObject()
            try {
                if (LoginManager.loggedIn) {
                    if (!params.has(IGNORE_AUTH)) {
                        params.put("auth_token", LoginManager.authToken)
                    }
                }
                // The marker is removed whether or not the user is logged in; for example
                // {ignore_auth: true, a: 1} comes back as {a: 1} with no token added.
                if (params.has(IGNORE_AUTH)) {
                    params.remove(IGNORE_AUTH)
                }
            } catch (e: JSONException) {
                // The object is still returned, keeping whatever changes were applied before the
                // exception.
                Logger.log(Logger.Level.ASSERT, tag, "Failed to authorize JSONObject", e)
            }
            return params
        }

        /**
         * Appends the token as the first query parameter without checking login state or an
         * existing query string, and without encoding the values. For example /devices becomes
         * /devices?auth_token=T, followed by &auth_user_code=U when a usercode is set.
         */
        fun authorize(url: String): String {
            var authUrl = url
            authUrl += "?auth_token=" + LoginManager.authToken

            if (ControlSystemsManager.currentUsercode != null) {
                authUrl += "&auth_user_code=" + ControlSystemsManager.currentUsercode
            }
            return authUrl
        }

        /**
         * Uses the hyphenated header name auth-token, not the underscore parameter name, and
         * changes the passed map when one is given. A caller-set auth-token is kept, and a null
         * token while logged in becomes an empty value.
         */
        fun authorizeHeader(headers: MutableMap<String, String>?): MutableMap<String, String> {
            val values = headers ?: HashMap()
            if (LoginManager.loggedIn) {
                if (!values.containsKey("auth-token")) {
                    values["auth-token"] = LoginManager.authToken.orEmpty()
                }
            }
            return values
        }

        /**
         * Every Volley verb has the same shape: suspendCoroutine inside async on the IO dispatcher
         * gives the continuation to a queued request. coroutineScope waits for its children, so
         * this returns only after the request resumes, with an already completed Deferred. Here
         * params are passed in the urlParams position and go into the query string.
         */
        suspend fun delete(url : String, params : Map<String, Any?>) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateRequest(Request.Method.DELETE, url, it, params.toStringMap())
                    queue.add(request)
                }
            }
        }

        /**
         * params become query parameters; headers are passed as baseHeaders and are also recorded
         * on the APIResponse, and timeoutMillis is passed to APIRequest as given, including null.
         */
        suspend fun get(url : String,
                        params : Map<String, Any?>,
                        headers : Map<String, String> = LinkedHashMap(),
                        timeoutMillis : Int? = null) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateRequest(Request.Method.GET, url, it, params.toStringMap(), baseHeaders = headers, timeoutMillis = timeoutMillis)
                    queue.add(request)
                }
            }
        }

        /**
         * Like get, but builds a ByteRequest; params go into the query string and no body params
         * are recorded on the response.
         */
        suspend fun getBytes(url : String,
                             params : Map<String, Any?>) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateByteRequest(Request.Method.GET, url, it, params.toStringMap())
                    queue.add(request)
                }
            }
        }

        /**
         * With no params the body is an empty form; otherwise each entry becomes one multipart
         * part. The url must parse, because HttpUrl.parse returns null for an invalid URL and the
         * non-null assertion then throws.
         */
        suspend fun callForm(url : String,
                             method : String,
                             params : Map<String, Any?>?) : Deferred<APIResponse> {
            val httpUrl = HttpUrl.parse(url)!!
            var body : RequestBody = FormBody.Builder().build()
            if (params != null && params.isNotEmpty()) {
                val multipart = MultipartBody.Builder()
                for (key in params.keys) {
                    val value = params[key]
                    // A RequestBody value is sent as a file part named from its key and media
                    // subtype, so key photo with type image/jpeg becomes photo.jpeg; that body
                    // must have a content type. Any other value, null included, is sent as its
                    // toString text.
                    if (value is RequestBody) {
                        val fileBody = value
                        val filename = "$key.${fileBody.contentType()!!.subtype()}"
                        multipart.addFormDataPart(key, filename, fileBody)
                    } else {
                        multipart.addFormDataPart(key, value.toString())
                    }
                }
                body = multipart.build()
            }
            return call(httpUrl, method, body)
        }

        /**
         * Runs the OkHttp call synchronously on the IO dispatcher and resumes with the filled
         * APIResponse whatever the status code; handleError and the APIError types are not used
         * here. An exception from execute leaves the block and is rethrown by coroutineScope to
         * the caller.
         */
        suspend fun call(httpUrl: HttpUrl,
                         method: String,
                         body: RequestBody) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = okhttp3.Request.Builder()
                        .url(httpUrl)
                        .method(method, body)
                        .build()
                    val apiResponse = APIResponse()
                    apiResponse.method = method
                    apiResponse.url = httpUrl.toString()
                    apiResponse.startTime = Date()
                    val response = httpClient?.newCall(request)?.execute()
                    // The body is read fully before endTime is stamped, so the recorded duration
                    // includes the download.
                    apiResponse.body = response?.body()?.string().orEmpty()
                    apiResponse.endTime = Date()
                    apiResponse.statusCode = response?.code() ?: 0
                    it.resume(apiResponse)
                }
            }
        }

        /**
         * Returns the channel at once, and a coroutine launched in the given scope fills it; with
         * a null scope nothing is launched. Unlike makeUrl, no standard parameters are added and
         * spaces are not replaced.
         */
        suspend fun getStream(url : String,
                              params : Map<String, Any?>,
                              scope: CoroutineScope?) : Channel<ByteArray> {

            // With a capacity of 5, the producer suspends once five chunks are waiting, so a slow
            // reader holds back the download.
            val channel = Channel<ByteArray>(5)

            scope?.launch(Dispatchers.IO) {
                val builder = Uri.parse(url).buildUpon()
                params.forEach {
                    builder.appendQueryParameter(it.key, it.value.toString())
                }
                val request = okhttp3.Request.Builder()
                    .url(builder.build().toString())
                    .build()
                // Forward the response body to the channel chunk by chunk.
                try {
                    httpClient?.newCall(request)?.execute()?.body()?.byteStream()?.use { stream ->
                        val buffer = ByteArray(10)
                        var count = stream.read(buffer)
                        while (count != -1) {
                            // A copy is sent because the next read refills the same buffer.
                            // copyOf(count) trims to the bytes actually read, so with the 10-byte
                            // buffer a 25-byte body arrives as 10, 10 and 5 bytes when each read
                            // fills the buffer.
                            channel.send(buffer.copyOf(count))
                            count = stream.read(buffer)
                        }
                    }
                } finally {
                    // Closing in finally ends the reader's loop after a normal end, after a null
                    // response, and after an exception.
                    channel.close()
                }
            }

            return channel
        }

        /**
         * params go in the form body and urlParams in the query string; both are turned into
         * strings with toString first.
         */
        suspend fun post(url : String,
                         params : Map<String, Any?>,
                         urlParams : Map<String, Any?> = HashMap()) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateRequest(Request.Method.POST, url, it, urlParams = urlParams.toStringMap(), bodyParams = params.toStringMap())
                    queue.add(request)
                }
            }
        }

        /**
         * Sends a JSONObject body with optional urlParams and a timeout that is passed through to
         * JSONRequest.
         */
        suspend fun post(url : String,
                         body : JSONObject,
                         urlParams : Map<String, Any?> = HashMap(),
                         timeoutMillis : Int? = null) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateJsonRequest(Request.Method.POST, url, it, urlParams = urlParams.toStringMap(), json = body, timeoutMillis = timeoutMillis)
                    queue.add(request)
                }
            }
        }

        /**
         * urlParams must already be strings here. Passing false for useStandardParams leaves out
         * the app, device_system_version and v query parameters.
         */
        suspend fun post(url : String,
                         params : JSONObject,
                         headers : Map<String, String> = LinkedHashMap(),
                         urlParams : Map<String, String> = LinkedHashMap(),
                         useStandardParams : Boolean = true) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateJsonRequest(Request.Method.POST, url, it, urlParams, headers, params, useStandardParams = useStandardParams)
                    queue.add(request)
                }
            }
        }

        /**
         * Same request as the JSONObject post above, with the query map before the body and no
         * timeout.
         */
        suspend fun post(url : String,
                         urlParams : Map<String, Any?>,
                         bodyParams : JSONObject) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateJsonRequest(Request.Method.POST, url, it, urlParams = urlParams.toStringMap(), json = bodyParams)
                    queue.add(request)
                }
            }
        }

        /**
         * Sends a JSONArray body through JSONArrayRequest, with queryParams in the query string.
         */
        suspend fun post(url : String,
                         queryParams : Map<String, Any?>,
                         bodyParams : JSONArray) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateJsonArrayRequest(Request.Method.POST, url, it, urlParams = queryParams.toStringMap(), jsonArray = bodyParams)
                    queue.add(request)
                }
            }
        }

        /**
         * params go in the form body; the query string holds only the standard parameters.
         */
        suspend fun put(url : String, params : Map<String, Any?>,  headers : Map<String, String> = LinkedHashMap()) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateRequest(Request.Method.PUT, url, it, bodyParams = params.toStringMap(), baseHeaders = headers)
                    queue.add(request)
                }
            }
        }

        suspend fun put(url : String, params : JSONObject) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateJsonRequest(Request.Method.PUT, url, it, json = params)
                    queue.add(request)
                }
            }
        }

        /**
         * Sends a JSON body with extra query parameters and headers, which are also recorded on
         * the APIResponse.
         */
        suspend fun put(url : String,
                        params : JSONObject,
                        urlParams : Map<String, Any?>,
                        headers : Map<String, String> = LinkedHashMap()) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateJsonRequest(Request.Method.PUT, url, it, urlParams.toStringMap(), headers, params)
                    queue.add(request)
                }
            }
        }

        /**
         * Sends a PATCH with a JSON body and query parameters; the method name recorded on the
         * response is PATCH.
         */
        suspend fun patch(url : String,
                          urlParams : Map<String, Any?>,
                          bodyParams : JSONObject) : Deferred<APIResponse> = coroutineScope {
            async(Dispatchers.IO) {
                suspendCoroutine<APIResponse> {
                    val request = generateJsonRequest(Request.Method.PATCH, url, it, urlParams = urlParams.toStringMap(), json = bodyParams)
                    queue.add(request)
                }
            }
        }

        // Volley requests take string-valued parameter maps.
        private fun Map<String, Any?>.toStringMap(): Map<String, String> = mapValues { it.value.toString() }

        /**
         * Builds the encoded URL and a started APIResponse, then an anonymous APIRequest that
         * carries the continuation, the error listener and that response, so success and failure
         * update the same record.
         */
        private fun generateRequest(method : Int,
                                    url : String,
                                    cont : Continuation<APIResponse>,
                                    urlParams : Map<String, String> = LinkedHashMap(),
                                    bodyParams : Map<String, String> = LinkedHashMap(),
                                    baseHeaders : Map<String, String> = LinkedHashMap(),
                                    timeoutMillis : Int? = null) : APIRequest {
            val encodedUrl = makeUrl(url, urlParams)
            val response = generateAPIResponse(method, encodedUrl, baseHeaders)
            // The redacted body is recorded as comma-joined pairs; for example {a=1, b=2} is
            // recorded as a=1,b=2 if redact leaves both values unchanged.
            response.params = PrivacyHelper.redact(bodyParams).map { "${it.key}=${it.value}" }.joinToString(",")
            // logStart runs before the request is queued, so the start is logged even if the
            // request never completes.
            response.logStart()
            val error = Response.ErrorListener { handleError(cont, it, response) }
            return object : APIRequest(method, encodedUrl, cont, urlParams, bodyParams, baseHeaders, error, response, timeoutMillis) {}
        }

        /**
         * Same steps as generateRequest, but the body is a JSONObject, and useStandardParams
         * controls whether makeUrl adds the standard query parameters.
         */
        private fun generateJsonRequest(method : Int,
                                        url : String,
                                        cont : Continuation<APIResponse>,
                                        urlParams : Map<String, String> = LinkedHashMap(),
                                        baseHeaders : Map<String, String> = LinkedHashMap(),
                                        json : JSONObject,
                                        timeoutMillis : Int? = null,
                                        useStandardParams : Boolean = true) : JSONRequest {
            val encodedUrl = makeUrl(url, urlParams, useStandardParams)
            val response = generateAPIResponse(method, encodedUrl, baseHeaders)
            // The redacted JSON is recorded in its string form.
            response.params = PrivacyHelper.redact(json).toString()
            response.logStart()
            val error = Response.ErrorListener { handleError(cont, it, response) }
            return object : JSONRequest(method, encodedUrl, cont, urlParams, json, baseHeaders, error, response, timeoutMillis) {}
        }

        /**
         * Same steps as generateJsonRequest, for a JSONArray body; standard query parameters are
         * always added.
         */
        private fun generateJsonArrayRequest(method : Int,
                                             url : String,
                                             cont : Continuation<APIResponse>,
                                             urlParams : Map<String, String> = LinkedHashMap(),
                                             baseHeaders : Map<String, String> = LinkedHashMap(),
                                             jsonArray : JSONArray) : JSONArrayRequest {
            val encodedUrl = makeUrl(url, urlParams)
            val response = generateAPIResponse(method, encodedUrl, baseHeaders)
            response.params = PrivacyHelper.redact(jsonArray).toString()
            response.logStart()
            val error = Response.ErrorListener { handleError(cont, it, response) }
            return object : JSONArrayRequest(method, encodedUrl, cont, urlParams, jsonArray, error, response) {}
        }

        private fun generateByteRequest(method: Int,
                                        url : String,
                                        cont: Continuation<APIResponse>,
                                        urlParams: Map<String, String> = LinkedHashMap(),
                                        baseHeaders: Map<String, String> = LinkedHashMap()): ByteRequest {
            // Byte requests record no params on the response; only the method, URL, headers and
            // times are set.
            val encodedUrl = makeUrl(url, urlParams)
            val response = generateAPIResponse(method, encodedUrl, baseHeaders)
            response.logStart()
            val error = Response.ErrorListener { handleError(cont, it, response) }
            return object : ByteRequest(method, encodedUrl, urlParams, cont, error, response) {}
        }

        /**
         * Maps Volley method codes to names and sets startTime when the request is built, so
         * logged durations also include time spent waiting in the queue.
         */
        private fun generateAPIResponse(method : Int,
                                        url : String,
                                        baseHeaders: Map<String, String> = LinkedHashMap()): APIResponse {
            val response = APIResponse()
            response.method = when (method) {
                Request.Method.POST -> "POST"
                Request.Method.PUT -> "PUT"
                Request.Method.DELETE -> "DELETE"
                Request.Method.PATCH -> "PATCH"
                else -> "GET" // All else represent a get.
            }
            response.startTime = Date()
            response.url = url
            response.headers = baseHeaders
            return response
        }

        /**
         * Caller parameters come first, followed by app, device_system_version and v when
         * standardParams is true. Uri.Builder encodes appended values, so the final replace
         * affects only spaces left raw in the url passed in; for example a path a b becomes a%20b.
         */
        private fun makeUrl(url : String,
                            urlParams : Map<String, String>?,
                            standardParams : Boolean = true) : String {
            val builder = Uri.parse(url).buildUpon()
            if (urlParams != null) {
                for (entry in urlParams) {
                    builder.appendQueryParameter(entry.key, entry.value)
                }
            }
            // The installed version name of the app's own package is looked up on every call, even
            // when standardParams is false.
            val versionName = VirtualKeypadApplication.instance.packageManager
                .getPackageInfo(VirtualKeypadApplication.instance.packageName, PackageManager.GET_META_DATA)
                .versionName
            if (standardParams) {
                builder.appendQueryParameter("app",
                    VirtualKeypadApplication.instance.getString(R.string.app_name))
                builder.appendQueryParameter("device_system_version", android.os.Build.VERSION.RELEASE)
                builder.appendQueryParameter("v", versionName)
            }

            val encoded = builder.build().toString()
            return encoded.replace(" ", "%20")
        }

        /**
         * Turns a Volley failure into either a resumed response or an exception. The body is
         * decoded with the charset named in the response headers, and UTF-8 is used when that
         * charset is unsupported or invalid. A failure with no network response reaches the
         * NullPointerException branch and gets an empty body.
         */
        internal fun handleError(cont : Continuation<APIResponse>, error : VolleyError, response : APIResponse) {
            val networkResponse = error.networkResponse
            var body: String
            try {
                body = String(networkResponse.data, Charset.forName(HttpHeaderParser.parseCharset(networkResponse.headers)))
            } catch (e: UnsupportedEncodingException) {
                body = String(networkResponse.data, Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                body = String(networkResponse.data, Charsets.UTF_8)
            } catch (e: NullPointerException) {
                body = ""
            }

            response.body = body
            if (body.isNotEmpty()) {
                // Only the first character decides how the body is parsed. A body starting with
                // '{' or '[' that is not valid JSON is left unparsed.
                try {
                    if (body[0] == '{') {
                        response.`object` = JSONObject(body)
                    } else if (body[0] == '[') {
                        response.array = JSONArray(body)
                    }
                } catch (e: JSONException) {
                }
            }

            response.endTime = Date()
            // A missing network response is recorded as status 0, which selects NetworkError
            // below.
            response.statusCode = if (networkResponse != null) networkResponse.statusCode else 0
            response.log()

            // When APIResponse reports success for the recorded status, the caller receives the
            // response even though Volley reported an error.
            if (response.isSuccess) {
                cont.resume(response)
            } else {
                // The status picks the error type. 401 gives AuthenticationError and 404 gives
                // MissingError. 0 gives NetworkError with the Volley error attached, and any other
                // status gives a generic APIError using the an_error_occurred string.
                val err : APIError = when {
                    response.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED -> AuthenticationError(response)
                    response.statusCode == HttpURLConnection.HTTP_NOT_FOUND -> MissingError(response)
                    response.statusCode == 0 -> NetworkError(response, error)
                    else -> APIError(R.string.an_error_occurred, error, r = response)
                }
                // The error is logged before the continuation is resumed, so it is recorded even
                // if the caller catches it.
                err.logError()
                cont.resumeWithException(err)
            }
        }
    }
}
