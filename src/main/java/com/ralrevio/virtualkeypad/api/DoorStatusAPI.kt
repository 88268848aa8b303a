/*
 * Fetches one door's status record from the currently selected panel, filtered by record number
 * and limited to a few fields.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred

class DoorStatusAPI : ODataAPI() {
    companion object {
        suspend fun getStatus(n: Int): Deferred<APIResponse> {
            // Throws a NullPointerException if no current system is set.
            val path = "/api/v1/panels(${ControlSystemsManager.currentSystem!!.id})/vk.GetDoorStatuses()"
            val params = mutableMapOf<String, Any>()
            params["\$filter"] = "record_number eq $n"
            params["\$select"] = "panel_id,record_number,status,number,name"
            return get(path, params)
        }
    }
}
