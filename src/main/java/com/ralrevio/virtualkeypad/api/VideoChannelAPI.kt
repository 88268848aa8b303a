/*
 * Builds v2 video channel and device paths and sends them through the VKAPI companion helpers,
 * which add the host and the authorization.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

class VideoChannelAPI : VKAPI() {
	companion object {
		suspend fun get(id: Int): Deferred<APIResponse> {
			// An id of 7 gives "/v2/video_channels/7/streaming_details/", with the trailing slash.
			val path = String.format("%s/%s%s%s/%s", "/v2", "video_channels", "/", id, "streaming_details/")
			return get(path)
		}

		suspend fun update(id: Int, body: JSONObject): Deferred<APIResponse> {
			// This path is under video_devices, so an id of 7 gives "/v2/video_devices/7".
			val path = String.format("%s/%s%s%s", "/v2", "video_devices", "/", id)
			return put(path, body)
		}

		suspend fun trigger(id: Int): Deferred<APIResponse> {
			val path = String.format("%s/%s%s%s/%s", "/v2", "video_channels", "/", id, "clips/trigger")
			// post(path) sends an empty params map through authorize.
			return post(path)
		}

		/**
		 * Asks the panel's video channels to refresh, like the other panel "/refresh" calls.
		 */
		suspend fun refresh(panelId: Int): Deferred<APIResponse> {
			return post("/v2/panels/$panelId/video_channels/refresh")
		}
	}
}
