/*
 * Reads sites for a customer: lists them with an auth token, shows one, or fetches its authority.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

object SiteApi: VKAPI() {
    suspend fun get(id: Int, authToken: String): Deferred<APIResponse> {
        // The auth token is sent as the auth_token query value rather than taken from elsewhere.
        return get("/v2/customers/$id/sites", hashMapOf("auth_token" to authToken))
    }

    suspend fun show(cid: Int, siteId: Int): Deferred<APIResponse> {
        return get("/v2/customers/$cid/sites/$siteId", hashMapOf())
    }

    suspend fun getAuthority(customerId: Int, siteId: Int): Deferred<APIResponse> {
        return get("/v2/customers/$customerId/sites/$siteId/authority")
    }
}
