/*
 * Builds an OkHttp request and returns the Deferred exposed by a JSONAPICallback.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.RequestBody

fun CoroutineScope.startCall(httpUrl: HttpUrl, method: String, body: RequestBody) : Deferred<*> {
    val request = Request.Builder()
        .url(httpUrl)
        .method(method, body)
        .build()
    // The receiver scope is handed to JSONAPICallback along with the shared API.httpClient.
    return JSONAPICallback(API.httpClient, request, this).deferred
}
