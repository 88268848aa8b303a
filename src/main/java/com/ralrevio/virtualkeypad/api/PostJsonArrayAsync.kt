package com.ralrevio.virtualkeypad.api

import com.android.volley.Request
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.suspendCoroutine

/**
 * Uses Volley to make an HTTP Post request to the given URL with a [JSONArray].
 *
 * @param url The full URL for the API request.
 * @param queryParams An optional hashmap to be used as query parameters in the request.
 * @param bodyParams [JSONArray] to send in the body of the request.
 * @return A [Deferred] instance which will return a [JSONObject] holding the value of the results of the API request.
 */
internal suspend fun API.Companion.post(
    url: String,
    queryParams: HashMap<String, Any> = HashMap(),
    bodyParams: JSONArray
): Deferred<JSONObject> {
    // The request runs to completion inside coroutineScope, so the returned Deferred is already
    // done and await returns at once.
    return coroutineScope {
        async(Dispatchers.IO) {
            // Suspends until result, handed to the request, is resumed. The body is a JSONArray
            // while the result type is JSONObject.
            suspendCoroutine { result ->
                val queryParamsString: MutableMap<String, String?> = queryParams.mapValues { it.value.toString() }.toMutableMap()
                val request = generateJsonArrayRequest(
                    Request.Method.POST,
                    url,
                    result,
                    queryParamsString,
                    null,
                    bodyParams
                )
                queue.add(request)
            }
        }
    }
}
