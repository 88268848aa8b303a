/*
 * Sends Z-Wave device commands on the legacy /1/panels routes for the current control system's
 * panel, which is read from ControlSystemsManager on each call. currentSystem must be set before
 * any call, or the !! throws.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class ZWaveDevicesAPI : VKAPI() {
	companion object {
		suspend fun cancel(): Deferred<APIResponse> {
			val path = String.format("/1/panels/%s/cancel", ControlSystemsManager.currentSystem!!.panel.legacyId)
			// An empty JSONObject selects the JSON overload, so the body is authorized and gets
			// auth_user_code when one is current.
			return post(path, JSONObject())
		}

		suspend fun create(name: String): Deferred<APIResponse> {
			val path = String.format("/1/panels/%s/zwave_devices/", ControlSystemsManager.currentSystem!!.panel.legacyId)
			val params = HashMap<String, Any>()
			params["device_name"] = name
			return post(path, params)
		}

		suspend fun delete(): Deferred<APIResponse> {
			val path = String.format("/1/panels/%s/zwave_devices/", ControlSystemsManager.currentSystem!!.panel.legacyId)
			// This call resolves to the inherited delete(String) rather than to itself, since the
			// enclosing delete takes no arguments. It targets the whole zwave_devices collection.
			return delete(path)
		}

		suspend fun rename(node_number: Int, name: String): Deferred<APIResponse> {
			val path = String.format("/1/panels/%s/zwave_devices/%s", ControlSystemsManager.currentSystem!!.panel.legacyId, node_number)
			val params: MutableMap<String, Any> = HashMap()
			params["device_name"] = name
			// A node_number of 3 gives "/1/panels/<legacyId>/zwave_devices/3".
			return VKAPI.put(path, params)
		}
	}
}
