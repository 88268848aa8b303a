/*
 * Base request for raw byte responses. It sends no headers of its own. When the network answer
 * arrives, it stores the bytes, end time and status code on the shared APIResponse, logs it and
 * reports completion to NetworkManager. It then hands the response back to Volley as a success.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.ralrevio.virtualkeypad.managers.NetworkManager
import kotlin.coroutines.Continuation
import java.util.Date

abstract class ByteRequest constructor(method: Int,
                                       url: String,
                                       params: Map<String, String>,
                                       cont: Continuation<APIResponse>,
                                       errorListener: Response.ErrorListener,
                                       response: APIResponse)
    : APIRequest(method, url, cont, params, errorListener = errorListener, response = response)
{
    /**
     * Returns a fresh empty map, so no extra headers are added to these requests.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return HashMap()
    }
    override fun parseNetworkResponse(networkResponse: NetworkResponse): Response<APIResponse>
    {
        response.data = networkResponse.data
        response.endTime = Date()
        response.statusCode = networkResponse.statusCode
        response.log()
        // Completion is reported before Response.success is returned to Volley.
        NetworkManager.complete(response)
        // The cache entry is built from the response headers, so Volley's caching follows the
        // server's cache headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }
}
