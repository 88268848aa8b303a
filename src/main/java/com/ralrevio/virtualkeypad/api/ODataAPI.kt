/*
 * Base class for data-service calls. The companion get adds the domain in front of the path,
 * passes the query through authorize and applies a longer timeout.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

open class ODataAPI: API() {

    companion object {
        const val baseDomain = "https://data.service.example"

        suspend fun get(path: String, params: Map<String, Any?>, domain: String = baseDomain): Deferred<APIResponse> {
            val fullPath = "$domain$path"
            val finalParams = authorize(params)
            // The 30000 ms timeout is 30 seconds.
            return get(fullPath, finalParams, timeoutMillis = 30000)
        }
    }
}
