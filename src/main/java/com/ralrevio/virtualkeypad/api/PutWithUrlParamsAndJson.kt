/*
 * Starts a PUT on the IO dispatcher that carries a string map built from urlParams, a JSON body
 * and optional headers. The returned Deferred completes when the queued request resumes the
 * continuation.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Request

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import kotlin.coroutines.suspendCoroutine

import org.json.JSONObject

internal fun CoroutineScope.putWithUrlParamsAndJson(urlParams: APIGenericParams, url: String, params: JSONObject?, headers: APIGenericParams?) = async(Dispatchers.IO) {
    suspendCoroutine<APIResponse?> { cont ->
        val p = urlParams.mapValues { it.value.toString() }.toMutableMap()
        val request = API.generateJsonRequest(Request.Method.PUT, url, cont, params = p, headers = headers, jsonParams = params)
        API.queue.add(request)
    }
}
