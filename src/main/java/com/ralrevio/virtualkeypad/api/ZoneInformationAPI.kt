/*
 * Builds REST paths under /v2/panels/{panel}/zone_informations and passes each to the matching
 * VKAPI verb, returning its Deferred<APIResponse> for the caller to await. Overloads without a
 * panel id read it from ControlSystemsManager.currentSystem, so that must be set before they are
 * called or the !! throws a NullPointerException. The panelId overloads take the panel explicitly
 * and never touch currentSystem. Listing is paged with a fixed page size of 100.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager

import java.util.HashMap
import java.util.LinkedHashMap

import kotlinx.coroutines.Deferred

import org.json.JSONObject

class ZoneInformationAPI : VKAPI() {

    companion object {
        /**
         * Uses the current system's panel; a null currentSystem throws before any request is made.
         */
        suspend fun new(): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/zone_informations/new"
            return VKAPI.get(path)
        }

        suspend fun new(panelId : Int): Deferred<APIResponse> {
            val path = "/v2/panels/${panelId}/zone_informations/new"
            return VKAPI.get(path)
        }

        /**
         * page_size is fixed at 100, so a caller wanting every entry must request successive
         * pages; the page number is sent unchanged.
         */
        suspend fun get(page: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/zone_informations"
            val params = HashMap<String, Any>()
            params["page_size"] = 100
            params["page"] = page
            return VKAPI.get(path, params)
        }

        suspend fun get(panelId: Int, page: Int): Deferred<APIResponse> {
            val path = "/v2/panels/$panelId/zone_informations"
            val params = HashMap<String, Any>()
            params["page_size"] = 100
            params["page"] = page
            return VKAPI.get(path, params)
        }

        /**
         * refresh, bypass and reset_bypass are POSTs with no body, all under the current system's
         * panel; bypass and unbypass address one entry by id.
         */
        suspend fun refresh(): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/zone_informations/refresh"
            return VKAPI.post(path)
        }

        suspend fun bypass(id: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/zone_informations/${id}/bypass"
            return VKAPI.post(path)
        }

        suspend fun unbypass(id: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/zone_informations/${id}/reset_bypass"
            return VKAPI.post(path)
        }

        suspend fun create(panelId: Int, o: JSONObject): Deferred<APIResponse> {
            val path = "/v2/panels/${panelId}/zone_informations/"
            return VKAPI.post(path, o)
        }

        /**
         * Sends o as the PATCH body with an empty query map; the three-argument overload below
         * names the panel instead of using currentSystem.
         */
        suspend fun update(id: Int, o: JSONObject): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/zone_informations/${id}"
            val params: Map<String, Any> = LinkedHashMap()
            return VKAPI.patch(path, params, o)
        }

        suspend fun update(panelId: Int, zoneNum: Int, o: JSONObject): Deferred<APIResponse> {
            val path = "/v2/panels/${panelId}/zone_informations/${zoneNum}"
            val params: Map<String, Any> = LinkedHashMap()
            return VKAPI.patch(path, params, o)
        }

        /**
         * Deletes by panel and zoneNum only, so it works with no current system selected.
         */
        suspend fun delete(panelId: Int, zoneNum: Int): Deferred<APIResponse> {
            val path = "/v2/panels/${panelId}/zone_informations/${zoneNum}"
            return VKAPI.delete(path)
        }
    }


}
