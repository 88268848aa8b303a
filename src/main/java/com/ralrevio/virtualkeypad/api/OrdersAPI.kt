/*
 * Fetches one page of a user's order summaries from the store service, 100 per page, with the page
 * number chosen by the caller.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

class OrdersAPI: AlarmStoreAPI() {
    companion object {
        suspend fun getSummary(id: Int, page: Int): Deferred<APIResponse> {
            val path = "/api/v1/users/$id/orders"
            val params: MutableMap<String, Any> = mutableMapOf("page" to page, "per_page" to 100, "summary" to true)
            return get(path, params)
        }
    }
}
