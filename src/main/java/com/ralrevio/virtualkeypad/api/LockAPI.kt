/*
 * Reads and sets lock statuses on the current system's panel, using the panel's legacy id. Every
 * call throws if no current system is set.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager

class LockAPI : VKAPI() {
	companion object {
		suspend fun get() =
				VKAPI.get("/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/lock_statuses")
		
		suspend fun get(id: Int) =
			VKAPI.get("/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/lock_statuses/$id")
		
		/**
		 * The status string is passed through as given.
		 */
		suspend fun update(id: Int, status: String) =
			VKAPI.post("/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/lock_statuses/$id",
					hashMapOf<String, Any>("status" to status))
		
	}
}
