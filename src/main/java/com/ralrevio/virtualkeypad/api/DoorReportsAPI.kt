/*
 * Queries door data through OData-style function paths, either for one panel or for a whole site.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

class DoorReportsAPI : ODataAPI() {
    companion object {
        suspend fun getStatus(n: Int, pId: Int): Deferred<APIResponse> {
            val path = "/api/v1/panels($pId)/vk.GetDoorStatuses()"
            val params = mutableMapOf<String, Any>()
            // The backslash stops $filter from being read as a Kotlin string template, so the
            // literal OData option is sent. For example, n = 5 gives "record_number eq 5", and
            // $select limits the fields returned.
            params["\$filter"] = "record_number eq $n"
            params["\$select"] = "panel_id,record_number,status,number,name"
            return get(path, params)
        }

        suspend fun getSiteDoors(id: Int, toSkip: Int): Deferred<APIResponse> {
            val path = "/api/v1/sites($id)/vk.GetDoors()"
            val params = mutableMapOf<String, Any>()
            params["\$skip"] = toSkip
            return get(path, params)
        }

        suspend fun getSiteDoorStatuses(siteId: Int, toSkip: Int): Deferred<APIResponse> {
            val path = "/api/v1/sites($siteId)/vk.GetDoorStatuses()"
            val params = mutableMapOf<String, Any>()
            return get(path, params)
        }
    }
}
