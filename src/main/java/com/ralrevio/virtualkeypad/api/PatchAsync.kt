package com.ralrevio.virtualkeypad.api

import com.android.volley.Request
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import kotlin.coroutines.suspendCoroutine

/**
 * Uses Volley to make an HTTP PATCH request to the given URL.
 *
 * @param url The full URL for the endpoint.
 * @param urlParams An optional hashmap to be used as query parameters in the request.
 * @param bodyParams [JSONObject] to send in the body of the request.
 * @return A [Deferred] instance which will return a [JSONObject] holding the value of the results of the API request.
 */
internal suspend fun API.Companion.patch(
    url: String,
    urlParams: HashMap<String, Any> = HashMap(),
    bodyParams: JSONObject
): Deferred<JSONObject> {
    // coroutineScope waits for its children, so the Deferred handed back has already completed and
    // the caller stays suspended for the whole request.
    return coroutineScope {
        async(Dispatchers.IO) {
            // Suspends until result, passed into the request, is resumed. Each query value is sent
            // as its toString text.
            suspendCoroutine { result ->
                val urlParamsString = urlParams.mapValues { it.value.toString() }.toMutableMap<String, String?>()
                val request = generateJsonRequest(
                    Request.Method.PATCH,
                    url,
                    result,
                    urlParamsString,
                    null,
                    bodyParams
                )
                queue.add(request)
            }
        }
    }
}
