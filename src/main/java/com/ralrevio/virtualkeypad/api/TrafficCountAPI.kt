package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred

/**
 * Traffic counts for one zone of the current panel. It throws if no system is selected.
 */
class TrafficCountAPI : VKAPI() {
    companion object {
        suspend fun get(
            zoneNumber: Int,
            page: Int,
            start: String,
            end: String
        ): Deferred<APIResponse> {
            val url =
                "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/zone_informations/${zoneNumber}/traffic_count"
            val params = HashMap<String, Any>()
            params["page"] = page.toString()
            params["start_date"] = start
            params["end_date"] = end
            // A page size of one million returns the whole date range on one page.
            params["page_size"] = "1000000"

            return VKAPI.get(url, params)
        }
    }
}
