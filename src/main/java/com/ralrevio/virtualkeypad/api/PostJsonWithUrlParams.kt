/*
 * Posts a JSON object with query parameters and an optional timeout, and yields the reply as a
 * Deferred. Parameter values are turned into strings. API builds the request around the suspended
 * continuation, and the request is put on the shared API.queue.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Request
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

// Sends a JSON body POST on the IO dispatcher; the deferred completes with the response.
suspend fun post(
    urlParams:Map<String,Any>,
    url:String,body:JSONObject,timeoutMillis:Int?
): Deferred<Any?> = coroutineScope {
    async(Dispatchers.IO) {
        // The coroutine stays suspended until the continuation handed to the request is resumed,
        // and nothing in this block resumes it.
        suspendCoroutine<Any?> { cont ->
            val sp2 = urlParams.mapValues {
                it.value.toString()
            }.toMutableMap()
            val request = API.generateJsonRequest(
                    method = Request.Method.POST,
                    url = url,
                    continuation = cont,
                    urlParams = sp2,
                    p = body,
                    timeout=timeoutMillis
            )
            API.queue.add(request)
        }
    }
}
