package com.ralrevio.virtualkeypad.api

import com.android.volley.Request
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.coroutines.suspendCoroutine

/**
 * Uses Volley to make an HTTP GET request to the given URL which returns array of bytes.
 *
 * @param url The full URL for the API request.
 * @param params An optional hashmap to be used as query parameters in the request.
 * @return A [Deferred] instance which will return a [ByteArray] holding the value of the results of the API request.
 */
internal suspend fun API.Companion.getBytes(url: String, params: HashMap<String, Any> = HashMap()): Deferred<ByteArray> {
    // coroutineScope returns only after its children finish, so the returned Deferred is already
    // complete and await never suspends.
    return coroutineScope {
        async(Dispatchers.IO) {
            // Suspends until result, handed to the request, is resumed. Each query value is sent
            // as its toString text.
            suspendCoroutine { result ->
                val paramsString = params.mapValues { it.value.toString() }.toMutableMap<String, String?>()
                val request = generateByteRequest(Request.Method.GET, url, result, paramsString)
                queue.add(request)
            }
        }
    }
}
