/*
 * Reads and sets barrier operator statuses for the selected control system. It uses the version-1
 * endpoints, which are keyed by the panel's legacyId rather than the system id that the v2 calls
 * use.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred

class BarrierOperatorAPI : VKAPI() {
    companion object{
        suspend fun get() : Deferred<APIResponse>
        {
            // Throws if no control system is selected.
            val currentSystem = ControlSystemsManager.currentSystem!!
            val endpoint = "/1/panels/${currentSystem.panel.legacyId}/barrier_operator_statuses";

            return VKAPI.get(endpoint)
        }

        suspend fun get(id: Int) : Deferred<APIResponse>
        {
            val currentSystem = ControlSystemsManager.currentSystem!!
            val endpoint = "/1/panels/${currentSystem.panel.legacyId}/barrier_operator_statuses/$id";

            return VKAPI.get(endpoint)
        }

        suspend fun update(id: Int, status: String) : Deferred<APIResponse>
        {
            val currentSystem = ControlSystemsManager.currentSystem!!
            val endpoint = "/1/panels/${currentSystem.panel.legacyId}/barrier_operator_statuses/$id";
            val params = hashMapOf<String, Any>()

            params["status"] = status

            // The status change goes out as a POST to the same path that the single-status GET
            // reads.
            return VKAPI.post(endpoint, params)
        }
    }
}
