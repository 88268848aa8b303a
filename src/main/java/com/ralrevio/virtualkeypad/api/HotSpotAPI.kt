package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

/**
 * All interactions with the hotspots for control system are handled here
 */
class HotSpotAPI : VKAPI() {
	companion object {
		/**
		 * Retrieves a list of all hotspots associated with a specific room
		 */
		suspend fun get(id: Int): Deferred<APIResponse> {
			// Each call here needs a current system; without one, !! throws a NullPointerException
			// before any request is made.
			return get("/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/rooms/${id}/hotspots")
		}

		/**
		 * Creates a hotspot
		 * @param id The ID of the room to create the hotspot in
		 */
		suspend fun create(id: Int, json: JSONObject): Deferred<APIResponse> {
			return post("/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/rooms/${id}/hotspots", json)
		}

		/**
		 * Deletes a hotspot
		 * @param spotId The ID of the hotspot to remove
		 */
		suspend fun delete(roomId: Int, spotId: Int): Deferred<APIResponse> {
			return delete("/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/rooms/${roomId}/hotspots/${spotId}")
		}
	}
}
