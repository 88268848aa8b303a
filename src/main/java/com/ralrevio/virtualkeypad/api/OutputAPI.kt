/*
 * Reads and changes a panel's output statuses through VKAPI, using the panel's legacy id in
 * version-1 paths. update takes the legacy id as an argument. The other methods read it from the
 * current system and throw if no system is selected. Both get methods send tracked_only, while
 * getNoTracked and refresh send no such filter.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred

class OutputAPI : VKAPI() {

    companion object {
        suspend fun update(legacyId: String, number: Int, type: String, status: String, userCode: String?): Deferred<APIResponse> {
            val path = "/1/panels/$legacyId/output_statuses/$number"
            val params: MutableMap<String, Any> = mutableMapOf("status" to status, "type" to type, "tracked_only" to "true")
            // When userCode is null, no auth_user_code parameter is added.
            userCode?.let { params["auth_user_code"] = it }
            // The status, type and filter go to post as a parameter map, not as a JSON body.
            return post(path, params)
        }

        suspend fun get(): Deferred<APIResponse> {
            val system = ControlSystemsManager.currentSystem!!
            val path = "/1/panels/${system.panel.legacyId}/output_statuses/"
            val params: MutableMap<String, Any> = mutableMapOf("tracked_only" to "true")
            return get(path, params)
        }

        suspend fun refresh(): Deferred<APIResponse> {
            val system = ControlSystemsManager.currentSystem!!
            // Refresh uses a separate outputs/refresh path and sends no parameters.
            val path = "/1/panels/${system.panel.legacyId}/outputs/refresh"
            return get(path)
        }

        suspend fun getNoTracked(): Deferred<APIResponse> {
            val system = ControlSystemsManager.currentSystem!!
            val path = "/1/panels/${system.panel.legacyId}/output_statuses/"
            val params: MutableMap<String, Any> = mutableMapOf()
            return get(path, params)
        }

        /**
         * Reads a single output by number, still limited to tracked outputs.
         */
        suspend fun get(id: Int): Deferred<APIResponse> {
            val system = ControlSystemsManager.currentSystem!!
            val path = "/1/panels/${system.panel.legacyId}/output_statuses/$id"
            val params: MutableMap<String, Any> = mutableMapOf("tracked_only" to "true")
            return get(path, params)
        }
    }

}
