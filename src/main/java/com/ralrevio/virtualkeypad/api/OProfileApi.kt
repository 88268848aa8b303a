/*
 * Reads a site's profiles, capped at 100 per page. It can also read one linked profile with its
 * related records expanded in a single request.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

object OProfileApi: ODataAPI() {
    suspend fun getSiteProfiles(id: Int): Deferred<APIResponse> {
        val path = "/api/v1/sites($id)/profiles"
        val params: MutableMap<String, Any> = mutableMapOf("page_size" to 100)
        return get(path, params)
    }

    suspend fun getLinkedProfileWithNested(id: Int): Deferred<APIResponse> {
        val path = "/api/v1/linked_profile($id)"
        // The nested $expand also returns each profile's floors and each linked time schedule's
        // schedules. The escaped dollar signs stay literal in the query.
        val params: MutableMap<String, Any> = mutableMapOf("\$expand" to "profiles(\$expand=floors),linked_time_schedules(\$expand=time_schedules)")
        return get(path, params)
    }
}
