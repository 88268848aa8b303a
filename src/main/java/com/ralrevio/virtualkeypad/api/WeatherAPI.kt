/*
 * Requests weather for the current system's postal code through the VKAPI GET helper.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred

class WeatherAPI : VKAPI() {
	companion object {
		suspend fun get(): Deferred<APIResponse> {
			// currentSystem must be set first, or the !! throws.
			val path = String.format("/1/weather/%s", ControlSystemsManager.currentSystem!!.postalCode)
			return get(path)
		}
	}
}
