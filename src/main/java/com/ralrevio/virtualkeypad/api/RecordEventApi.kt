/*
 * Wraps the DealerAPI record-on-event endpoints for get, create, update and delete. The panel id
 * is joined into the path by string concatenation.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class RecordEventApi : DealerAPI() {

    companion object {
        /**
         * panelId defaults to the id of the selected system, read at call time. The request passes
         * an empty query map.
         */
        suspend fun get(panelId: Int? = ControlSystemsManager.currentSystem?.id): Deferred<APIResponse> {
            return get("/api/v1/RecordOnEvent/Panel/" + panelId,
                    mutableMapOf())
        }

        suspend fun create(body: JSONObject): Deferred<APIResponse> {
            return post("/api/v1/RecordOnEvent", body)
        }

        suspend fun update(panelId: Int?, body: JSONObject): Deferred<APIResponse> {
            return put("/api/v1/RecordOnEvent/Panel/" + panelId, body)
        }

        suspend fun delete(panelId: Int?, groupId: Int): Deferred<APIResponse> {
            // Deletes one group under the panel, with both ids in the path.
            return delete("/api/v1/RecordOnEvent/Panel/" + panelId + "/Group/" + groupId)
        }
    }
}
