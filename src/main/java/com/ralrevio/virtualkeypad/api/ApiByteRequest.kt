/*
 * Thin subclass of ByteRequest that defaults to GET with empty URL parameters.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Response
import kotlin.coroutines.Continuation

/**
 * ByteRequest takes urlParams before cont, so the arguments are passed in a different order from
 * this constructor's parameters.
 */
internal class ApiByteRequest(method: Int = Method.GET,
                           url: String,
                           cont: Continuation<*>,
                           urlParams: MutableMap<String, String> = mutableMapOf(),
                           listener: Response.ErrorListener,
                           response: APIResponse) : ByteRequest(
        method,
        url,
    urlParams,
        cont,
    listener,
    response)
