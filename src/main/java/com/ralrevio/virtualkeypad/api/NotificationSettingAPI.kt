/*
 * Reads and writes a panel's notification settings at a single path, taking the panel id as a
 * string. Updates are sent with POST, not PUT.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

class NotificationSettingAPI: VKAPI() {

    companion object {

        suspend fun get(id: String): Deferred<APIResponse> {
            val path = "/1/panels/$id/notification_settings/"
            return VKAPI.get(path)
        }

        suspend fun update(id: String, json: JSONObject): Deferred<APIResponse> {
            val path = "/1/panels/$id/notification_settings/"
            return post(path, json)
        }
    }
}
