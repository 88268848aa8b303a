/*
 * Starts a PUT with parameters and headers on the IO dispatcher. It yields a Deferred APIResponse
 * that completes when the queued request resumes its continuation.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Request

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import kotlin.coroutines.suspendCoroutine

internal fun CoroutineScope.putWithParams(params: APIGenericParams, url: String, headers: APIGenericParams) = async(Dispatchers.IO) {
    suspendCoroutine<APIResponse?> { cont ->
        val p = params.mapValues { it.value.toString() }.toMutableMap()
        val request = API.generateRequest(Request.Method.PUT, url, cont, params = p, headers = headers)
        API.queue.add(request)
    }
}
