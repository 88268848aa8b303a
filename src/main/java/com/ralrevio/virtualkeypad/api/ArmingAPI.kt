/*
 * Sends arm and disarm commands for a panel as POST requests. Arming carries the areas, bad zones,
 * optional user code and the instant flag, while disarming sends only the areas.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

class ArmingAPI : VKAPI()
{
    companion object {
        suspend fun arm(control_system_id: Int, areas: String, badZones: String, auth_user_code: String?, instant: Boolean) : Deferred<APIResponse>
        {
            val endpoint = "/v2/panels/$control_system_id/arm/"
            val params = HashMap<String, Any?>()
            params["areas"] = areas
            params["bad_zones"] = badZones
            params["auth_user_code"] = auth_user_code
            // The Boolean goes into the params as is, next to the string values.
            params["instant"] = instant

            return VKAPI.post(endpoint, params)
        }
        suspend fun disarm(control_system_id: Int, areas: String) : Deferred<APIResponse>
        {
            val endpoint = "/v2/panels/$control_system_id/disarm/"
            val params = HashMap<String, Any?>()
            // Disarm sends no user code, only the area string.
            params["areas"] = areas

            return VKAPI.post(endpoint, params)
        }
    }
}
