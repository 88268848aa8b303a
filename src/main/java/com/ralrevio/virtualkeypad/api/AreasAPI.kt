/*
 * Builds requests for the selected control system's area information: a paged list, a refresh
 * trigger and an update of one area. The panel id always comes from
 * ControlSystemsManager.currentSystem, and each call returns VKAPI's deferred response.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class AreasAPI : VKAPI()
{
    companion object
    {
        suspend fun get(page: Int) : Deferred<APIResponse>
        {
            // The !! throws if no control system is selected, so a system must be chosen before
            // any of these calls.
            val currentSystem = ControlSystemsManager.currentSystem!!
            val endpoint = "/v2/panels/${currentSystem.id}/area_informations"
            val params = hashMapOf<String, Any>()

            params["page"] = page
            // Page size is fixed at 25, and callers step only the page number.
            params["page_size"] = 25

            return VKAPI.get(endpoint, params)
        }
        suspend fun refresh() : Deferred<APIResponse>
        {
            val currentSystem = ControlSystemsManager.currentSystem!!
            val endpoint = "/v2/panels/${currentSystem.id}/area_informations/refresh"
            val params = hashMapOf<String, Any>()

            // Refresh is a POST with an empty params map; only the path carries meaning.
            return VKAPI.post(endpoint, params)
        }
        suspend fun update(id: Int, areaObject: JSONObject) : Deferred<APIResponse>
        {
            val currentSystem = ControlSystemsManager.currentSystem!!
            val endpoint = "/v2/panels/${currentSystem.id}/area_informations/$id"
            return VKAPI.put(endpoint, areaObject)
        }
    }
}
