/*
 * Issues a Volley DELETE request and exposes it as a Deferred running on the IO dispatcher.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Request
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.coroutines.suspendCoroutine

fun CoroutineScope.deleteAsync(params: Map<String, @JvmSuppressWildcards Any>, url : String) =
    async(Dispatchers.IO) {
        // The coroutine stays suspended until the request built from cont resumes it.
        suspendCoroutine { cont ->
            val parameters = params.mapValues { it.value.toString() }.toMutableMap()
            API.queue.add(
                API.generateRequest(
                    Request.Method.DELETE,
                    url,
                    cont,
                    parameters
                )
            )
        }
    }
