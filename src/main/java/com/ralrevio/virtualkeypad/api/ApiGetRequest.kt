/*
 * Issues a Volley GET request as a Deferred on the IO dispatcher, resumed through the continuation
 * given to the request.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Request
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.coroutines.suspendCoroutine

fun CoroutineScope.getAsync(params: Map<String, @JvmSuppressWildcards Any>, url : String, timeout : Int? = null, headers : Map<String,String> = mapOf())
    = async(Dispatchers.IO) {
    suspendCoroutine { cont ->
        val parameters = params.mapValues { it.value.toString() }.toMutableMap()
        // A null timeout is forwarded unchanged, and headers default to an empty map.
        API.queue.add(API.generateRequest(Request.Method.GET,  url, cont, urlParams = parameters, baseHeaders = headers, timeoutMillis = timeout))
    }
}
