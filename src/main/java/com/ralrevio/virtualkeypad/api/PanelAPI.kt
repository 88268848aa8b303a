/*
 * Starts panel discovery on the /1 route and asks one panel to disconnect on the v2 route.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

class PanelAPI: VKAPI() {

    companion object {

        suspend fun refresh(): Deferred<APIResponse> {
            val params = HashMap<String, Any>()
            // The flag is sent as the string "false", not as a Boolean.
            params["safe"] = "false"

            return get("/1/panels/discover", params)
        }

        suspend fun disconnect2(id: Int): Deferred<APIResponse> {
            val path = "/v2/panels/$id/disconnect"
            val params = HashMap<String, Any>()

            return post(path, params)
        }
    }
}
