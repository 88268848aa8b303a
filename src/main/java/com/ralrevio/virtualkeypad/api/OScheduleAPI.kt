/*
 * Reads a site's time schedules from the data service in pages of 100.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

object OScheduleAPI: ODataAPI() {
    suspend fun getSiteSchedules(id: Int): Deferred<APIResponse> {
        val path = "/api/v1/sites($id)/time_schedules"
        val params: MutableMap<String, Any> = mutableMapOf("page_size" to 100)
        return get(path, params)
    }

    suspend fun getSiteSchedulesWithDoorsAndFloors(siteId: Int, custId: Int): Deferred<APIResponse> {
        // This path is keyed by both site and customer ids, written with slashes rather than the
        // sites(id) key form.
        val path = "/api/v1/sites/$siteId/customers/$custId/time-schedules"
        val params: MutableMap<String, Any> = mutableMapOf("page_size" to 100)
        return get(path, params)
    }
}
