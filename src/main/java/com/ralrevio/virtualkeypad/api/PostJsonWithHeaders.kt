/*
 * Posts a JSON object with caller-supplied headers and query parameters, and yields the reply as a
 * Deferred. Both maps go to API unchanged, with no string conversion, and useStandardParams is
 * passed through to the request builder as given.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Request
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

// Sends a JSON body POST with custom headers on the IO dispatcher; the deferred completes with the response.
suspend fun post(
        url:String,params:JSONObject,
        headers:MutableMap<String,String>,
        urlParams: MutableMap<String,String>,
        useStandardParams: Boolean
): Deferred<Any?> = coroutineScope {
    // coroutineScope returns only after this async child finishes, so post itself suspends until
    // the continuation is resumed or the child fails.
    async(Dispatchers.IO) {
        suspendCoroutine<Any?> { cont ->
            val request = API.generateJsonRequest(
                    method = Request.Method.POST,
                    url = url,
                    continuation = cont,
                    headers = headers,
                    urlParams = urlParams,
                    p = params,
                    useStandardParams=useStandardParams
            )
            API.queue.add(request)
        }
    }
}
