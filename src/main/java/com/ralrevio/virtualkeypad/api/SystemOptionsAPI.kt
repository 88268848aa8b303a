/*
 * Reads, replaces with a PUT, or refreshes the current panel's system options. The id comes from
 * ControlSystemsManager.currentSystem, and the calls throw NullPointerException when none is set.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import org.json.JSONObject

class SystemOptionsAPI: VKAPI() {
    companion object {
        suspend fun get() = run {
            get("/v2/panels/${ControlSystemsManager.currentSystem?.id ?: throw NullPointerException()}/system_options")
        }

        suspend fun update(json: JSONObject) = run {
            // The JSON passed in is sent whole as the replacement.
            put("/v2/panels/${ControlSystemsManager.currentSystem?.id ?: throw NullPointerException()}/system_options", json)
        }

        suspend fun refresh() = run {
            post("/v2/panels/${ControlSystemsManager.currentSystem?.id ?: throw NullPointerException()}/system_options/refresh")
        }
    }
}
