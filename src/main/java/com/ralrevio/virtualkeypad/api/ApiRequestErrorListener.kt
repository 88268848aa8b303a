/*
 * Volley error listener for ApiRequest that passes the VolleyError, continuation and APIResponse
 * on to API.handleError.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation

internal class ApiRequestErrorListener(private val cont : Continuation<*>,
                                       private val response : APIResponse ) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        API.handleError(cont, error, response)
    }
}
