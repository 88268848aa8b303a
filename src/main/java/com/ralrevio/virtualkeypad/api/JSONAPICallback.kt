/*
 * Runs one OkHttp request as a coroutine. The async block enqueues the call and suspends until
 * onResponse or onFailure resumes it. It then parses the body into a JSON object or array and
 * turns error statuses into exceptions. NetworkManager is told at construction and again when the
 * deferred completes.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.NetworkManager
import com.ralrevio.virtualkeypad.then
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class JSONAPICallback(
    client: OkHttpClient?,
    request: Request,
    scope: CoroutineScope
) : APICallback(request) {
    init { NetworkManager.start(response) }
    /**
     * Set inside suspendCoroutine before enqueueing, so either callback can resume it.
     */
    lateinit var cont: Continuation<String>

    val deferred = scope.async(Dispatchers.IO) {
        val responseBody = suspendCoroutine<String> { continuation ->
            cont = continuation
            // A null client fails at once with LocalError, and no request is made.
            client?.let { client.newCall(request).enqueue(this@JSONAPICallback) }
                ?: run {
                    cont.resumeWithException(LocalError(R.string.an_error_occurred))
                }
        }
        // Only the first character decides parsing. Any other non-empty body is stored but left
        // unparsed.
        if(responseBody.isNotEmpty()) {
            if (responseBody[0] == '{')
                response.setObject(JSONObject(responseBody))
            else if (responseBody[0] == '[')
                response.setArray(JSONArray(responseBody))
        }

        // 404 and 401 are checked before the general success test, and status 0 maps to
        // NetworkError.
        if (response.statusCode == 404)
            throw MissingError(response)
        if(response.statusCode == 401)
            throw AuthenticationError(response)
        if(response.statusCode == 0)
            throw NetworkError(response)
        if(!response.isSuccess())
            throw RejectionError(response)

        return@async response
    }
    init { deferred then { NetworkManager.complete(response) } }

    override fun onFailure(call: Call, e: IOException) {
        super.onFailure(call, e)
        cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, r: Response) {
        val responseBody: String = try {
            // The trim drops leading and trailing characters up to and including the space.
            r.body()!!.string().trim { it <= ' ' }
        } catch (e: IOException) {
            r.close()
            // A failed read goes through onFailure so the continuation resumes with the exception.
            // The return keeps it from being resumed twice.
            onFailure(call, e)
            return
        }
        r.close()
        response.setBody(responseBody)
        super.onResponse(call, r)
        cont.resume(responseBody)
    }
}
