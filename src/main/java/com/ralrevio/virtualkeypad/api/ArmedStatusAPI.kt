/*
 * Posts an armed-status request for the panel with the given id, carrying the optional user code.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred

class ArmedStatusAPI : VKAPI()
{
    companion object
    {
        suspend fun getArmedStatus(system_id: String, id: Int, auth_user_code: String?) : Deferred<APIResponse>
        {
            val endpoint = "/v2/panels/$id/armed_status/"
            val params = HashMap<String, Any?>()
            // A null code is still put into the map, as a null value.
            params["auth_user_code"] = auth_user_code
            return VKAPI.post(endpoint, params)
        }
    }
}
