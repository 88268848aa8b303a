/*
 * Posts a panic of the given type to one panel.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

object PanicAPI {

    suspend fun panic(id: Int, character: String, latitude: Double?, longitude: Double?): Deferred<APIResponse> {
        val params = JSONObject()
            .put("panic_type", character)
            .apply {
                // Each coordinate is added on its own, so a request may carry latitude without
                // longitude, or neither.
                latitude?.let { put("latitude", it) }
                longitude?.let { put("longitude", it) }
            }

        return VKAPI.post("/v2/panels/$id/panic", params, mutableMapOf())
    }
}
