/*
 * Builds v2 video device and control system paths and sends them through the VKAPI helpers, which
 * add the host and the authorization. Several of these paths keep a trailing slash, and listing is
 * paged at 100 devices per page.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

class VideoDeviceAPI : VKAPI() {
	companion object {
		suspend fun get(id: Int, page: Int): Deferred<APIResponse> {
			// An id of 4 gives "/v2/control_systems/4/video_devices/".
			val path = String.format("%s/%s%s%s/%s", "/v2", "control_systems", "/", id, "video_devices/")
			val params: MutableMap<String, Any> = HashMap()
			params["page"] = page
			params["page_size"] = 100
			return get(path, params)
		}

		suspend fun show(id: Int): Deferred<APIResponse> {
			val path = String.format("%s/%s%s%s", "/v2", "video_devices", "/", id)
			val params: MutableMap<String, Any> = HashMap()
			return get(path, params)
		}

		suspend fun searchAvailable(address: String): Deferred<APIResponse> {
			val path = String.format("%s/%s%s", "/v2", "video_devices", "/search_available/")
			val params: MutableMap<String, Any> = HashMap()
			// The address is sent under the key identifier.
			params["identifier"] = address
			return get(path, params)
		}

		suspend fun create(systemId: Int, jsonObject: JSONObject): Deferred<APIResponse> {
			val path = String.format("%s/%s%s%s/%s", "/v2", "control_systems", "/", systemId, "video_devices/")
			return post(path, jsonObject)
		}

		/**
		 * refresh is sent as a GET, while refreshChannels below uses a POST with empty params.
		 */
		suspend fun refresh(deviceId: Int): Deferred<APIResponse> {
			val path = String.format("%s/%s%s%s/%s", "/v2", "video_devices", "/", deviceId, "refresh/")
			return get(path)
		}

		suspend fun refreshChannels(deviceId: Int): Deferred<APIResponse> {
			val path = String.format("%s/%s%s%s/%s", "/v2", "video_devices", "/", deviceId, "refresh_channels/")
			return post(path)
		}
	}
}
