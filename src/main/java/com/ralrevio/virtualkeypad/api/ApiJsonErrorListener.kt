/*
 * Routes a failed JSON object request's VolleyError, with its continuation and APIResponse, into
 * API.handleError.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Response
import com.android.volley.VolleyError
import kotlin.coroutines.Continuation

internal class ApiJsonErrorListener(private val cont : Continuation<*>,
                                    private val response : APIResponse ) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
       API.handleError(cont, error, response)
    }
}
