/*
 * Volley error listener that hands each failed byte request's VolleyError, together with its
 * continuation and APIResponse, to API.handleError.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation

internal class ApiByteErrorListener(private val cont : Continuation<*>,
                                    private val response : APIResponse ) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        API.handleError(cont, error, response)
    }
}
