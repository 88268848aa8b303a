/*
 * Base class for requests whose body is a JSON object. The object is encoded as UTF-8 bytes, and
 * application/json is set as the Content-Type on top of the headers APIRequest builds.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Response
import kotlin.coroutines.Continuation
import org.json.JSONObject

abstract class JSONRequest(method: Int, url: String, cont: Continuation<APIResponse>, urlParams: Map<String, String> = mutableMapOf(),
	val json: JSONObject = JSONObject(), baseHeaders: Map<String, String> = mutableMapOf(),
	errorListener: Response.ErrorListener,
	response: APIResponse, timeoutMillis: Int? = null
) : APIRequest(method, url, cont, urlParams, baseHeaders = baseHeaders, errorListener = errorListener,
		response = response, timeoutMillis = timeoutMillis
) {

    override fun getBody(): ByteArray? =
				this.json.toString().toByteArray(charset("utf-8"))

    /**
     * The header is set after the parent's map is built, so it replaces any Content-Type already
     * in that map.
     */
    override fun getHeaders(): MutableMap<String, String> {
			val headers = super.getHeaders()
			headers["Content-Type"] = "application/json"
			return headers
    }
}
