/*
 * Posts form parameters plus query parameters and yields the reply as a Deferred. Both maps have
 * their values turned into strings. API.generateRequest, not the JSON builder, then makes the
 * request around the suspended continuation, and the request is added to API.queue.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Request
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.suspendCoroutine

// Sends a form POST on the IO dispatcher; the deferred completes with the response.
suspend fun post(
        url: String,
        params: Map<String, Any>,
        urlParams:Map<String,Any>
): Deferred<Any?> = coroutineScope {
    async(Dispatchers.IO) {
        suspendCoroutine<Any?> { cont ->
            val sp=params.mapValues {
                it.value.toString()
            }.toMutableMap()
            val sp2=urlParams.mapValues {
                it.value.toString()
            }.toMutableMap()
            val request = API.generateRequest(
                    method =Request.Method.POST,
                    url = url,
                    continuation = cont,
                    urlParams = sp2,
                    p = sp

            )
            // The request is built before it is enqueued, so it already carries the continuation
            // when Volley's queue runs it.
            API.queue.add(request)
        }
    }
}
