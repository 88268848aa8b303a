/*
 * Calls the v2 video_actions endpoints nested under a customer, building each path and sending it
 * through the inherited VKAPI helpers, which add the host and the authorization.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

object VideoActionApi : VKAPI() {
	suspend fun create(customerId: Int, jsonObject: JSONObject): Deferred<APIResponse> {
		// With customerId 12 this gives "/v2/customers/12/video_actions". Update and destroy
		// append the action id, giving "/v2/customers/12/video_actions/3".
		val path = String.format("%s/%s%s%s/%s", "/v2", "customers", "/", customerId, "video_actions")
		return post(path, jsonObject)
	}

	suspend fun get(customerId: Int, page: Int): Deferred<APIResponse> {
		val path = String.format("%s/%s%s%s/%s", "/v2", "customers", "/", customerId, "video_actions")
		val params: MutableMap<String, Any> = LinkedHashMap()
		params["page"] = page
		// Pages are fixed at 100 items, so callers step through the results by page number.
		params["page_size"] = 100
		return get(path, params)
	}

	suspend fun update(customerId: Int, actionId: Int, jsonObject: JSONObject): Deferred<APIResponse> {
		val path = String.format("%s/%s%s%s/%s/%s", "/v2", "customers", "/", customerId, "video_actions", actionId)
		return put(path, jsonObject)
	}

	suspend fun destroy(customerId: Int, actionId: Int): Deferred<APIResponse> {
		val path = String.format("%s/%s%s%s/%s/%s", "/v2", "customers", "/", customerId, "video_actions", actionId)
		return delete(path)
	}
}
