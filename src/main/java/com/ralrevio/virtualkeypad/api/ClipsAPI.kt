/*
 * Lists a video channel's clips page by page in desc order, and updates or deletes a single clip
 * by its Long id.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

class ClipsAPI : VKAPI() {
    companion object {
        suspend fun get(id: Int, page: Int): Deferred<APIResponse> {
            val endpoint = "/v2/video_channels/$id/clips"
            val params = hashMapOf<String, Any>()

            // Pages hold 100 clips, and callers advance page to continue the list.
            params["page_size"] = 100
            params["page"] = page
            params["order"] = "desc"

            return VKAPI.get(endpoint, params)
        }
        suspend fun update(clipId: Long, video: JSONObject): Deferred<APIResponse> {
            val endpoint = "/v2/clips/$clipId"

            // The update sends the whole JSON object as the PUT body.
            return VKAPI.put(endpoint, video)
        }
        suspend fun delete(id: Long): Deferred<APIResponse> {
            val endpoint = "/v2/clips/$id"
            val params = hashMapOf<String, Any>()

            // Delete sends an empty params map.
            return VKAPI.delete(endpoint, params)
        }
    }
}
