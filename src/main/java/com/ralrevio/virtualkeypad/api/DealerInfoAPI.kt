package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

/**
 * Access to the dealer info endpoint
 */
class DealerInfoAPI : VKAPI() {
    companion object {
        /**
         * Fetches the dealer of the given customer
         */
        suspend fun get(id: Int, authToken: String?): Deferred<APIResponse> {
            val path = "/v2/customers/" + id + "/dealer"
            val params = mutableMapOf<String, Any>()
            // The token is optional; without it no auth_token parameter is sent.
            if (authToken != null) {
                params["auth_token"] = authToken
            }
            return get(path, params)
        }

        suspend fun getLogo(url: String): Deferred<APIResponse> {
            // Takes a full URL rather than a path and fetches the raw bytes with no parameters.
            return API.getBytes(url, HashMap())
        }
    }
}
