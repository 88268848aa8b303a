/*
 * Reads, replaces and refreshes the output options of the currently selected panel through the
 * VKAPI request helpers.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class OutputOptionsAPI : VKAPI() {

    companion object {

        suspend fun get(): Deferred<APIResponse> {
            // The panel id comes from ControlSystemsManager.currentSystem, and the !! makes each
            // of these three calls throw a NullPointerException when no system is selected.
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/output_options"
            return get(path)
        }

        suspend fun put(params: JSONObject): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/output_options"
            return put(path, params)
        }

        suspend fun refresh(): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/output_options/refresh"
            return post(path)
        }
    }
}
