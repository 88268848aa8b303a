/*
 * Runs one HTTP call through Volley and hands the resulting APIResponse to a suspended coroutine.
 * The constructor stores the continuation, parameters, headers and a caller-supplied APIResponse,
 * sets a retry policy and reports that response to NetworkManager.start. Once a reply arrives,
 * parseNetworkResponse decodes it into that same APIResponse object, sets the end time and status,
 * logs it and reports it to NetworkManager.complete. deliverResponse then resumes the continuation
 * with that object.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.ralrevio.virtualkeypad.managers.NetworkManager
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Date
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

abstract class APIRequest : Request<APIResponse> {

    companion object {
        /**
         * Timeout in milliseconds, used when the constructor gets a null timeoutMillis.
         */
        private const val defaultTimeoutMs = 15000
    }

    /**
     * Resumed from deliverResponse, which Volley calls only for successful parses; failures go to
     * the errorListener passed to the constructor.
     */
    val cont: Continuation<APIResponse>
    val urlParams: Map<String, String>
    val bodyParams: Map<String, String>
    open val baseHeaders: Map<String, String>
    /**
     * The same instance is filled in by parseNetworkResponse and handed to Response.success, so
     * whoever built it sees the results in place.
     */
    val response: APIResponse

    constructor(method: Int, url: String,
                cont: Continuation<APIResponse>,
                urlParams: Map<String, String> = mutableMapOf(),
                bodyParams: Map<String, String> = mutableMapOf(),
                baseHeaders: Map<String, String> = mutableMapOf(),
                errorListener: Response.ErrorListener,
                response: APIResponse, timeoutMillis: Int? = null
    ): super(method, url, errorListener) {
        this.cont = cont
        this.urlParams = urlParams
        this.bodyParams = bodyParams
        this.baseHeaders = baseHeaders
        this.response = response
        // POST requests are not retried
        val retries = if (method == Request.Method.POST) 0 else 1
        // A GET with no timeout gets 15000 ms and one retry, so up to two attempts; a POST gets a
        // single attempt.
        if (timeoutMillis == null) {
            setRetryPolicy(DefaultRetryPolicy(defaultTimeoutMs, retries, 1.0f))
        }
        else {
            setRetryPolicy(
                DefaultRetryPolicy(
                    timeoutMillis,
                    retries,
                    1.0f
                )
            )
        }
        // Called at construction, before Volley dispatches the request; the matching
        // NetworkManager.complete call is in parseNetworkResponse.
        NetworkManager.start(response)
    }

    // region Headers

    override fun getPostBodyContentType(): String {
        // headers comes from getHeaders below, so a Content-Type in baseHeaders replaces the form
        // default.
        return if (!headers.containsKey("Content-Type")) bodyContentType else headers.getValue("Content-Type")
    }

    override fun getBodyContentType(): String {
        // With no Content-Type header and Volley's default params encoding, this gives
        // "application/x-www-form-urlencoded; charset=UTF-8".
        return if (!headers.containsKey("Content-Type")) "application/x-www-form-urlencoded; charset=$paramsEncoding" else headers.getValue("Content-Type")
    }

    // endregion Headers

    // region Overrides

    override fun parseNetworkResponse(networkResponse: NetworkResponse): Response<APIResponse> {

        // Body
        try {
            // The charset comes from the Content-Type header; Charset.forName throws
            // IllegalArgumentException subclasses for bad or unknown names, which fall back to
            // UTF-8 below.
            response.body = String(networkResponse.data, Charset.forName(HttpHeaderParser.parseCharset(networkResponse.headers)))
        } catch (e: UnsupportedEncodingException) {
            response.body = String(networkResponse.data, Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            response.body = String(networkResponse.data, Charsets.UTF_8)
        }
        // Only the first character picks the form: '{' fills object, '[' fills array, anything
        // else stays as text only. A JSONException from malformed JSON is not caught here.
        if (response.body!!.isNotEmpty()) {
            when (response.body!![0]) {
                '{' -> response.`object` = JSONObject(response.body as String)
                '[' -> response.array = JSONArray(response.body as String)
            }
        }

        // Complete Response
        response.endTime = Date()
        // isSuccess reads this code, so 200 counts as success and 404 does not.
        response.statusCode = networkResponse.statusCode
        response.log()
        NetworkManager.complete(response)

        return Response.success(response, HttpHeaderParser.parseCacheHeaders(networkResponse))
    }

    override fun deliverResponse(response: APIResponse) {
        cont.resume(response)
    }

    override fun getParams(): Map<String, String> {
        return bodyParams
    }

    override fun getHeaders(): MutableMap<String, String> {
        // A new map is built on each call; Accept is set after the copy, so it replaces any Accept
        // from baseHeaders.
        val headers: MutableMap<String, String> = HashMap()
        for (key in baseHeaders.keys) {
            headers[key] = baseHeaders[key] as String
        }
        headers["Accept"] = "application/json"
        return headers
    }

    // endregion Overrides
}
