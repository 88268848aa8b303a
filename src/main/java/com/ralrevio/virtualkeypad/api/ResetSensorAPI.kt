/*
 * Sends sensor resets to the current panel through VKAPI or to a whole site through JobsAPI. Each
 * carries a user code as auth_user_code when one is available.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class ResetSensorAPI : VKAPI() {
    companion object {
        suspend fun reset() : Deferred<APIResponse> {
            // Both currentSystem and currentUsercode must be set, or a !! throws.
            val panelID = ControlSystemsManager.currentSystem!!.id
            // Authorize with the current user code
            val params = hashMapOf<String,Any>(
                "auth_user_code" to ControlSystemsManager.currentUsercode!!)
            return VKAPI.post("/v2/panels/${panelID}/reset_sensors", params)
        }

        suspend fun resetSite(siteId: Int, userCode: String?): Deferred<APIResponse> {
            val params = mutableMapOf<String, Any>()
            // The user code is optional here. When it is null, no auth_user_code entry is added
            // and the params map goes out empty.
            userCode?.let{
                params["auth_user_code"] = it
            }
            // An empty JSON body is posted, and the parameters travel as the separate params
            // argument of betterPost.
            return JobsAPI.betterPost("/api/v1/batch/x1/site_id/$siteId/reset",
                    JSONObject(), params)

        }
    }
}
