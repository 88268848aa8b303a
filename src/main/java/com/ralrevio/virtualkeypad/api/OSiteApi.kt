/*
 * Lists up to 100 of a site's control systems, expanding each system's panels and, inside those,
 * the sensor activity zones and tracked outputs.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

object OSiteApi: ODataAPI() {
    suspend fun getSystems(id: Int): Deferred<APIResponse> {
        val path = "/api/v1/sites($id)/control_systems"
        val params: MutableMap<String, Any> = mutableMapOf("\$expand" to "panels(\$expand=sensor_activity_zones,tracked_outputs)", "page_size" to 100)
        return get(path, params)
    }
}
