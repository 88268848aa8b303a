package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

/**
 * Most operations come in two forms: one acts on the current system and throws if none is
 * selected, the other takes an explicit panel id.
 */
class UserProgrammableActionsAPI : VKAPI() {
    companion object {
        suspend fun newAction(): Deferred<APIResponse> {
            val url = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_actions/new"
            return VKAPI.get(url)
        }

        suspend fun newForPanel(id: Int): Deferred<APIResponse> {
            return VKAPI.get("/v2/panels/$id/user_actions/new")
        }

        suspend fun get(): Deferred<APIResponse> {
            val url = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_actions"
            return VKAPI.get(url)
        }

        /**
         * Updates use PATCH with an empty query map, and the action is wrapped under
         * "user_action".
         */
        suspend fun put(number: Int?, o: JSONObject) : Deferred<APIResponse> {
            val json  = JSONObject()
            json.put("user_action",o)
            val url = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_actions/$number"
            return VKAPI.patch(url, mutableMapOf<String, Any>(), json)
        }

        suspend fun update(panelId: Int, ruleNum: Int, o: JSONObject): Deferred<APIResponse> {
            val json  = JSONObject()
            json.put("user_action",o)
            return VKAPI.patch("/v2/panels/$panelId/user_actions/$ruleNum", mutableMapOf(), json)
        }

        /**
         * The body is {"user_action": o}, the same shape as the other writes.
         */
        suspend fun post(o: JSONObject) : Deferred<APIResponse> {
            val json  = JSONObject()
            json.put("user_action",o)
            val url = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_actions"
            return VKAPI.post(url, json)
        }

        suspend fun create(panelId:Int,o: JSONObject) : Deferred<APIResponse> {
            val json = JSONObject()
            json.put("user_action",o)
            return VKAPI.post("/v2/panels/$panelId/user_actions", json)
        }

        suspend fun delete(number: Int) : Deferred<APIResponse> {
            val url = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_actions/$number"
            return VKAPI.delete(url)
        }

        suspend fun delete(panelId: Int, number: Int) : Deferred<APIResponse> {
            return VKAPI.delete("/v2/panels/$panelId/user_actions/$number")
        }

        suspend fun refresh() : Deferred<APIResponse> {
                return VKAPI.post("/v2/panels/${ControlSystemsManager.currentSystem!!.id}/user_actions/refresh")
            }

        suspend fun getSite(id: Int) : Deferred<APIResponse> {
            // Site-wide actions come from the OData service, not from the panel routes.
            return ODataAPI.get("/api/v1/sites($id)/vk.GetUserActions()", mutableMapOf<String, Any>())
        }
    }
}
