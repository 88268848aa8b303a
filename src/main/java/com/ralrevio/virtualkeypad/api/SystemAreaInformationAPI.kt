/*
 * Reads, replaces (PUT) and asks for a refresh of the current panel's system area information. The
 * panel id comes from ControlSystemsManager.currentSystem, and with no system selected each call
 * throws NullPointerException.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import org.json.JSONObject

class SystemAreaInformationAPI: VKAPI() {
    companion object {
        suspend fun get() = run {
            get("/v2/panels/${ControlSystemsManager.currentSystem?.id ?: throw NullPointerException()}/system_area_information")
        }

        suspend fun update(json: JSONObject) = run {
            put("/v2/panels/${ControlSystemsManager.currentSystem?.id ?: throw NullPointerException()}/system_area_information", json)
        }

        suspend fun refresh() = run {
            // The refresh is a POST with no body or query.
            post("/v2/panels/${ControlSystemsManager.currentSystem?.id ?: throw NullPointerException()}/system_area_information/refresh")
        }
    }
}
