/*
 * Pages through a site's outputs and floors on the data service, at most 100 records per request.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

object OOutputAPI: ODataAPI() {
    suspend fun getSiteOutputs(id: Int, toSkip: Int): Deferred<APIResponse> {
        val path = "/api/v1/sites($id)/outputs"
        // $skip is the record offset, so a caller reading the third page would pass 200. The
        // backslash stops Kotlin from treating $skip as a string template.
        val params: MutableMap<String, Any> = mutableMapOf("page_size" to 100, "\$skip" to toSkip)
        return get(path, params)
    }

    suspend fun getSiteFloors(id: Int, toSkip: Int): Deferred<APIResponse> {
        val path = "/api/v1/sites($id)/floors"
        val params: MutableMap<String, Any> = mutableMapOf("page_size" to 100, "\$skip" to toSkip)
        return get(path, params)
    }
}
