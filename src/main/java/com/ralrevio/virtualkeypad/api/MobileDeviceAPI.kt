/*
 * Builds the mobile-device REST calls: each method forms a path and hands it to the inherited get,
 * post, put, patch or delete helper, which returns a Deferred the caller must await. Only forPanel
 * depends on shared state: it reads the selected system from ControlSystemsManager, so a system
 * must be chosen before it is called. The other methods address devices by account or by numeric
 * id.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class MobileDeviceAPI: VKAPI() {

    companion object {

        suspend fun forPanel(): Deferred<APIResponse> {
            // The non-null assertion throws if no system is currently selected.
            val system = ControlSystemsManager.currentSystem!!
            val path = "/v2/panels/${system.id}/mobile_devices"
            // Only devices that can be located are requested, and the flag is sent as the string
            // "true".
            val params: MutableMap<String, Any> = mutableMapOf("locatable_only" to "true")
            return get(path, params)
        }

        suspend fun forAccount(): Deferred<APIResponse> {
            val path = "/v2/mobile_devices"
            return get(path)
        }

        suspend fun create(json: JSONObject): Deferred<APIResponse> {
            val path = "/v2/mobile_devices/"
            return post(path, json)
        }

        suspend fun update(id: Int, json: JSONObject): Deferred<APIResponse> {
            val path = "/v2/mobile_devices/$id"
            return put(path, json)
        }

        suspend fun update(id: Int, json: JSONObject, token: String?): Deferred<APIResponse> {
            val path = "/v2/mobile_devices/$id"
            val params: MutableMap<String, Any> = mutableMapOf()
            // When token is null the map stays empty, so no auth_token parameter is sent.
            token?.let { params["auth_token"] = it }
            return put(path, json, params)
        }

        suspend fun delete(id: Int): Deferred<APIResponse> {
            val path = "/v2/mobile_devices/$id"
            return delete(path)
        }

        suspend fun show(id: Int): Deferred<APIResponse> {
            val path = "/v2/mobile_devices/$id"
            return get(path)
        }

        suspend fun snoozeNotifications(id: Int, duration: Int): Deferred<APIResponse> {
            val path = "/v2/mobile_devices/$id/snooze_notifications"
            val body = JSONObject()
            body.put("duration", duration)
            // Snoozing sends the duration in a JSON body through PATCH, with an empty query map.
            return patch(path, mutableMapOf(), body)
        }

        suspend fun wakeNotifications(id: Int): Deferred<APIResponse> {
            val path = "/v2/mobile_devices/$id/wake_notifications"
            val body = JSONObject()
            // Waking sends an empty JSON object as its body.
            return patch(path, mutableMapOf(), body)
        }
    }

}
