/*
 * Sends a JSON array as a request body, encoded as UTF-8 bytes, and inherits the JSON Content-Type
 * header from JSONRequest.
 */
package com.ralrevio.virtualkeypad.api

import com.android.volley.Response
import kotlin.coroutines.Continuation
import org.json.JSONArray

abstract class JSONArrayRequest(method: Int,
	url: String, cont: Continuation<APIResponse>,
	urlParams: Map<String, String> = mutableMapOf(), val jsonArray: JSONArray,
	errorListener: Response.ErrorListener,
	response: APIResponse
) : JSONRequest(method, url, cont, urlParams, errorListener = errorListener,
		response = response
) {

	/**
	 * Replaces the parent's object body, so the inherited json object is never sent.
	 */
	override fun getBody(): ByteArray? =
			this.jsonArray.toString().toByteArray(charset("utf-8"))
}
