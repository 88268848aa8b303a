/*
 * Subclass of APIRequest for form-style requests whose body parameters may be null.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Response
import kotlin.coroutines.Continuation

/**
 * The arguments are forwarded in the same order as declared. Headers default to
 * API.defaultHeaders, URL parameters to an empty map and the timeout to null.
 */
internal class ApiRequest(method: Int,
                          url: String,
                          cont: Continuation<*>,
                          urlParams: MutableMap<String, String> = mutableMapOf(),
                          bodyParams: Map<String, String>?,
                          baseHeaders: Map<String, String> = API.defaultHeaders,
                          listener: Response.ErrorListener,
                          response: APIResponse,
                          timeoutMillis: Int? = null) : APIRequest(
    method,
    url,
    cont,
    urlParams,
    bodyParams,
    baseHeaders,
    listener,
    response,
    timeoutMillis)
