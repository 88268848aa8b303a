/*
 * Starts a PUT with a JSON body on the IO dispatcher. The returned Deferred completes once the
 * queued request resumes the continuation passed to generateJsonRequest.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Request

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import kotlin.coroutines.suspendCoroutine

import org.json.JSONObject

internal fun CoroutineScope.putWithJsonParams(url: String, params: JSONObject?) = async(Dispatchers.IO) {
    suspendCoroutine<APIResponse?> { cont ->
        val request = API.generateJsonRequest(Request.Method.PUT, url, cont, jsonParams = params)
        API.queue.add(request)
    }
}
