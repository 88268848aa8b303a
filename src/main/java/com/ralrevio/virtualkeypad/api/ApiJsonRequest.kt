/*
 * Subclass of JSONRequest that sends a JSONObject body, with headers defaulting to
 * API.defaultHeaders and no timeout unless one is given.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Response
import org.json.JSONObject
import kotlin.coroutines.Continuation

/**
 * JSONRequest expects timeoutMillis before listener and response, so the argument order is
 * rearranged when forwarding to it.
 */
internal class ApiJsonRequest(method: Int,
                              url: String,
                              cont: Continuation<*>,
                              urlParams: MutableMap<String, String> = mutableMapOf(),
                              json: JSONObject,
                              baseHeaders: Map<String, String> = API.defaultHeaders,
                              listener: Response.ErrorListener,
                              response: APIResponse,
                              timeoutMillis: Int? = null) : JSONRequest(
        method,
        url,
        cont,
        urlParams,
        json,
        baseHeaders,
        timeoutMillis,
        listener,
        response)
