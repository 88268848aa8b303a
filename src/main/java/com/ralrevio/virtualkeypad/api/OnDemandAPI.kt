/*
 * Wraps the on-demand endpoints on the jobs service. They read the on-demand record for a panel
 * id, post a purchase of days, and create or update events. The caller builds each JSON body and
 * it is passed through unchanged.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

class OnDemandAPI: JobsAPI() {
    companion object {
        suspend fun getById(id: Int): Deferred<APIResponse> {
            val path = "/api/v1/pod/PanelOD/panel/$id"
            return get(path)
        }

        suspend fun purchaseDays(body: JSONObject): Deferred<APIResponse> {
            val path = "/api/v1/pod/Purchases"
            return post(path, body)
        }

        suspend fun makeEvent(body: JSONObject): Deferred<APIResponse> {
            val path = "/api/v1/pod/Events"
            return post(path, body)
        }

        suspend fun updateEvent(id: Int, body: JSONObject): Deferred<APIResponse> {
            val path = "/api/v1/pod/Events/$id"
            return put(path, body)
        }
    }
}
