/*
 * Reads all thermostat statuses, reads one, or updates one for the current panel. Paths use the
 * /1/ prefix with the panel's legacyId, not the system id used by the /v2/ calls. The call throws
 * NullPointerException when there is no current system, no panel or no legacyId.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager

class ThermostatAPI: VKAPI() {
    companion object {
        suspend fun get() = run {
            get("/1/panels/${ControlSystemsManager.currentSystem?.panel?.legacyId ?: throw NullPointerException()}/thermostat_statuses")
        }

        suspend fun get(id: Int) = run {
            get("/1/panels/${ControlSystemsManager.currentSystem?.panel?.legacyId
                ?: throw NullPointerException()}/thermostat_statuses/$id")
        }

        /**
         * Each setpoint is turned into text with Double.toString, so 72.0 goes out as "72.0", and
         * all four values go to post as a single string map.
         */
        suspend fun update(id: Int, fanMode: String, mode: String, cooling: Double, heating: Double) = run {
            post("/1/panels/${ControlSystemsManager.currentSystem?.panel?.legacyId
                ?: throw NullPointerException()}/thermostat_statuses/$id", hashMapOf(
                "fan_mode" to fanMode,
                "mode" to mode,
                "setpoint_cooling" to cooling.toString(),
                "setpoint_heating" to heating.toString()
            ))
        }
    }
}
