package com.ralrevio.virtualkeypad.api

import com.android.volley.Response
import kotlin.coroutines.Continuation
import org.json.JSONObject

abstract class JSONRequest(method: Int, url: String, cont: Continuation<APIResponse>, urlParams: MutableMap<String, String> = mutableMapOf(),
	val json: JSONObject = JSONObject(), private val baseHeaders: MutableMap<String, String> = mutableMapOf(),
	timeoutMillis: Int? = null, errorListener: Response.ErrorListener,
	response: APIResponse
) : APIRequest(method, url, cont, urlParams, errorListener = errorListener,
		response = response, timeoutMillis = timeoutMillis
) {

    /**
     * The body is always the UTF-8 text of `json`; an untouched default sends "{}".
     */
    override fun getBody(): ByteArray? =
				this.json.toString().toByteArray(charset("utf-8"))

		/**
		 * Returns the constructor's map itself, not a copy, so changes made to it persist across
		 * calls.
		 */
		override fun getBaseHeaders(): MutableMap<String, String> {
			return this.baseHeaders
		}

    override fun getHeaders(): MutableMap<String, String> {
			val headers = super.getHeaders()
			// Set after the base headers are gathered, so it replaces any Content-Type supplied
			// there.
			headers["Content-Type"] = "application/json"
			return headers
    }
}
