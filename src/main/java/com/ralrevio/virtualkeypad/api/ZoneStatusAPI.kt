/*
 * Requests panel status lists: get and refresh go through VKAPI under
 * /v2/panels/{id}/zone_statuses, while getSite calls an OData function on a site through ODataAPI.
 */
package com.ralrevio.virtualkeypad.api

import java.util.HashMap
import java.util.LinkedHashMap

import kotlinx.coroutines.Deferred

class ZoneStatusAPI : VKAPI() {

    companion object {
        suspend fun get(id: Int, page: Int): Deferred<APIResponse> {
            val path = "/v2/panels/$id/zone_statuses"
            val params = HashMap<String, Any>()
            params["page_size"] = 100
            params["page"] = page
            return VKAPI.get(path, params)
        }

        suspend fun refresh(id: Int): Deferred<APIResponse> {
            val path = "/v2/panels/$id/zone_statuses/refresh"
            val params = HashMap<String, Any>()
            // Every refresh asks for 24-hour entries to be included.
            params["include_24_hour_zones"] = true
            return VKAPI.post(path, params)
        }

        suspend fun getSite(id: Int, skip: Int): Deferred<APIResponse> {
            val path = "/api/v1/sites($id)/vk.GetZoneStatuses()"
            val params = LinkedHashMap<String, Any>()
            // The backslash keeps Kotlin from reading $skip as a template; skip is the OData count
            // of items to pass over, not a page number.
            params["\$skip"] = skip
            return ODataAPI.get(path, params)
        }

    }
}
