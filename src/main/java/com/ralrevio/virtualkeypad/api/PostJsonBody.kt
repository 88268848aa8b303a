/*
 * Posts a JSON object to a URL with query parameters and yields the reply as a Deferred. Each
 * parameter value becomes a string. API builds the request around the suspended coroutine's
 * continuation, and the request then joins the shared API.queue.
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
        url:String,
        bodyParams: JSONObject
): Deferred<Any?> = coroutineScope {
    async(Dispatchers.IO) {
        suspendCoroutine<Any?> { cont ->
            val sp2 = urlParams.mapValues {
                // Any value becomes its toString text, so the number 5 becomes "5" and true
                // becomes "true".
                it.value.toString()
            }.toMutableMap()
            val request = API.generateJsonRequest(
                    method = Request.Method.POST,
                    url = url,
                    continuation = cont,
                    urlParams = sp2,
                    p = bodyParams

            )
            API.queue.add(request)
        }
    }
}
