/*
 * Sends requests to a separate video host, joining it with the caller's path the same way VKAPI
 * does. Every method calls API.authorize directly instead of VKAPI.authorize, so no auth_user_code
 * is added here. Calls that carry no query params authorize an empty map, so the base
 * authorization still goes along. Params are typed Map<String, Any>, so unlike VKAPI they cannot
 * hold null values.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONArray
import org.json.JSONObject

open class VideoAPI : API() {
	companion object {
		suspend fun get(path: String): Deferred<APIResponse> {
			val url = String.format("%s%s", "https://vsapi.keypad-cloud.example", path)
			return API.get(url, API.authorize(mutableMapOf()))
		}

		suspend fun get(path: String, params: Map<String, Any>): Deferred<APIResponse> {
			val url = String.format("%s%s", "https://vsapi.keypad-cloud.example", path)
			return API.get(url, API.authorize(params))
		}

		suspend fun getBytes(path: String, params: Map<String, Any>): Deferred<APIResponse> {
			val url = String.format("%s%s", "https://vsapi.keypad-cloud.example", path)
			return API.getBytes(url, API.authorize(params))
		}

		suspend fun put(path: String, body: JSONObject): Deferred<APIResponse> {
			val url = String.format("%s%s", "https://vsapi.keypad-cloud.example", path)
			API.authorize(body, "VideoAPI")
			return API.put(url, body)
		}

		suspend fun post(path: String, body: HashMap<String, String>, params: Map<String, Any>): Deferred<APIResponse> {
			val url = String.format("%s%s", "https://vsapi.keypad-cloud.example", path)
			return API.post(url, body, API.authorize(params))
		}

		/**
		 * timeoutMillis defaults to null and is passed straight to API.post.
		 */
		suspend fun post(path: String, body: JSONObject, params: Map<String, Any>, timeoutMillis: Int? = null): Deferred<APIResponse> {
			val url = String.format("%s%s", "https://vsapi.keypad-cloud.example", path)
			return API.post(url, body, API.authorize(params), timeoutMillis)
		}

		/**
		 * The authorized params go as the query and the JSONArray is the body. post(path) below
		 * reuses this overload with an empty map and an empty array.
		 */
		suspend fun post(path: String, params: Map<String, Any>, jsonArray: JSONArray): Deferred<APIResponse> {
			val url = String.format("%s%s", "https://vsapi.keypad-cloud.example", path)
			return API.post(url, API.authorize(params), jsonArray)
		}

		suspend fun post(path: String, json: JSONObject): Deferred<APIResponse> {
			val url = String.format("%s%s", "https://vsapi.keypad-cloud.example", path)
			// An empty map is authorized for the query while json goes as the body, the same shape
			// as patch(path, json).
			return API.post(url, API.authorize(mutableMapOf()), json)
		}

		/**
		 * This delegates to the JSONArray overload, so the request body is an empty array.
		 */
		suspend fun post(path: String): Deferred<APIResponse> {
			return post(path, HashMap(), JSONArray())
		}

		suspend fun patch(path: String, json: JSONObject): Deferred<APIResponse> {
			val url = String.format("%s%s", "https://vsapi.keypad-cloud.example", path)
			return API.patch(url, API.authorize(mutableMapOf()), json)
		}

		suspend fun patch(path: String, json: JSONObject, urlParams: Map<String, Any>): Deferred<APIResponse> {
			val url = String.format("%s%s", "https://vsapi.keypad-cloud.example", path)
			return API.patch(url, API.authorize(urlParams), json)
		}

		suspend fun delete(path: String, params: Map<String, Any>): Deferred<APIResponse> {
			val url = String.format("%s%s", "https://vsapi.keypad-cloud.example", path)
			return API.delete(url, API.authorize(params))
		}

		/**
		 * The empty HashMap means the request still goes through authorize.
		 */
		suspend fun delete(path: String): Deferred<APIResponse> {
			return delete(path, HashMap())
		}

	}
}
