/*
 * Builds appliance-status paths under the current control system's panel and forwards them to
 * VKAPI. Each call dereferences ControlSystemsManager.currentSystem with !!, so it throws
 * NullPointerException before any request if no system is selected.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred

class ApplianceAPI
    : VKAPI() {

    companion object {

        suspend fun get(): Deferred<APIResponse> {
            val path = "/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/appliance_statuses"
            return VKAPI.get(path)
        }

        suspend fun get(number: Int): Deferred<APIResponse> {
            val path = "/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/appliance_statuses/$number"
            return VKAPI.get(path)
        }

        suspend fun update(number: Int, level: Int): Deferred<APIResponse> {
            val path = "/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/appliance_statuses/$number"
            // The level is sent as a string; level 50 posts "level" = "50".
            return VKAPI.post(path, hashMapOf<String, Any>("level" to "$level"))
        }
    }
}
