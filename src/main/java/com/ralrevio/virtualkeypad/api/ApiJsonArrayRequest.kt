/*
 * Subclass of JSONArrayRequest that sends a JSONArray body and defaults the URL parameters to an
 * empty map.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Response
import org.json.JSONArray
import kotlin.coroutines.Continuation

/**
 * Unlike ApiByteRequest, there is no default method, so callers must always supply one.
 */
internal class ApiJsonArrayRequest(method: Int,
                           url: String,
                           cont: Continuation<*>,
                           urlParams: MutableMap<String, String> = mutableMapOf(),
                           json: JSONArray,
                           listener: Response.ErrorListener,
                                   response: APIResponse) : JSONArrayRequest(
    method,
    url,
    cont,
    urlParams,
    json,
    listener,
    response)
