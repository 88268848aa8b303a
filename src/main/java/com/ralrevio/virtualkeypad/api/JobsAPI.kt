/*
 * Wraps API calls to the tasks service by prefixing each path with its base URL. GET and
 * betterPost pass their parameters through authorize, which adds the current user code. Post, put
 * and hackyGroupJobStatus instead pass the whole URL to API.authorize.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import org.json.JSONObject

open class JobsAPI : API() {
	companion object {
		// Adds the current user code unless the caller already supplied one
		fun authorize(params: Map<String, Any?>): MutableMap<String, Any?> {
			return API.authorize(params).apply {
				if (ControlSystemsManager.currentUsercode != null && !containsKey("auth_user_code"))
					this["auth_user_code"] = ControlSystemsManager.currentUsercode!!
			}
		}
		
		suspend fun get(path: String) = this.get(path, mutableMapOf())
		suspend fun get(path: String, params: Map<String, Any?>) =
				API.get("https://tasks.service.example${path}", authorize(params))
							
		/**
		 * Only the URL goes through API.authorize here. urlParams are sent unchanged, so no user
		 * code is added.
		 */
		suspend fun post(path: String, params: JSONObject, urlParams: Map<String, Any?> = mutableMapOf()) =
				API.post(API.authorize("https://tasks.service.example${path}"), params, urlParams)

		suspend fun betterPost(path: String, params: JSONObject, urlParams: Map<String, Any?> = mutableMapOf()) =
				API.post("https://tasks.service.example$path", params, authorize(urlParams))
		
		suspend fun put(path: String, params: JSONObject) =
				API.put(API.authorize("https://tasks.service.example${path}"), params)
				
		/**
		 * Sends no extra parameters beyond the authorized URL.
		 */
		suspend fun hackyGroupJobStatus(id: Int) =
				API.get(API.authorize("https://tasks.service.example/api/v1/SchedulerJobGroups/$id"), mutableMapOf())
	}
}
