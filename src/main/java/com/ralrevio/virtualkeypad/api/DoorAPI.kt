/*
 * Builds door requests for the current system's panel, keyed by its legacy id, and sends them
 * through VKAPI as GET or POST.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager

class DoorAPI : VKAPI() {
    companion object {
        /**
         * The !! throws if no current system is selected, before any request is made; the same
         * holds for every call here.
         */
        suspend fun get() = VKAPI.get("/1/panels/${ControlSystemsManager.getCurrentSystem()!!.panel.legacyId}/doors")
        suspend fun refresh() = VKAPI.get("/1/panels/${ControlSystemsManager.getCurrentSystem()!!.panel.legacyId}/doors/refresh")
        suspend fun update(number: Int, status : String) = VKAPI.post("/1/panels/${ControlSystemsManager.getCurrentSystem()!!.panel.legacyId}/doors/$number", hashMapOf("status" to status))
        suspend fun lockdown() = VKAPI.post("/1/panels/${ControlSystemsManager.getCurrentSystem()!!.panel.legacyId}/doors/lockdown", hashMapOf())
    }
}
