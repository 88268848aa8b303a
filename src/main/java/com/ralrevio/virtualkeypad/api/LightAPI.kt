/*
 * Reads and sets light statuses on the current system's panel, using the panel's legacy id. Every
 * call throws if no current system is set.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager

class LightAPI : VKAPI() {
	companion object {
		suspend fun get() =
				VKAPI.get("/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/light_statuses")
		
		suspend fun get(id: Int) =
				VKAPI.get("/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/light_statuses/$id")
		
		/**
		 * The level is sent as a decimal string, so 75 becomes "75".
		 */
		suspend fun update(id: Int, level: Int) =
				VKAPI.post("/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/light_statuses/$id",
						hashMapOf<String, Any>("level" to level.toString()))
	}
}
