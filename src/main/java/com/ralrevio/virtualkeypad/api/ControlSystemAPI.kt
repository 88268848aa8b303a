/*
 * Fetches a customer's control systems page by page and single systems by id. It also reads a
 * panel's capabilities and reads or updates a control system's onboarding options, and each call
 * returns VKAPI's deferred response.
 */
package com.ralrevio.virtualkeypad.api

import kotlinx.coroutines.Deferred
import org.json.JSONObject

class ControlSystemAPI : VKAPI()
{
    companion object
    {
        suspend fun get(customer_id: Int, page: Int, token: String) : Deferred<APIResponse>
        {
            val endpoint = "/v2/customers/$customer_id/control_systems"
            val params = hashMapOf<String, Any>()

            params["page"] = page
            params["page_size"] = 25
            // The token is sent as the auth_token param of this request, next to the page and the
            // fixed page size of 25.
            params["auth_token"] = token

            return VKAPI.get(endpoint, params)
        }
        suspend fun show(id: Int) : Deferred<APIResponse>
        {
            val endpoint = "/v2/control_systems/$id"
            val params = hashMapOf<String, Any>()

            return VKAPI.get(endpoint, params)
        }
        suspend fun getCapabilities(control_id: Int) : Deferred<APIResponse>
        {
            // Capabilities use the panels path, while show and onboarding use control_systems, all
            // keyed by the id passed in.
            val endpoint="/v2/panels/$control_id/capabilities"
            return VKAPI.get(endpoint)
        }
        suspend fun getOnboarding(control_id: Int) : Deferred<APIResponse>
        {
            val endpoint = "/v2/control_systems/$control_id/onboarding"
            return VKAPI.get(endpoint)
        }
        suspend fun updateOnboarding(control_id: Int, options: JSONObject) : Deferred<APIResponse>
        {
            val endpoint = "/v2/control_systems/$control_id/onboarding"
            // The onboarding update sends the options object as the PUT body to the same path the
            // GET reads.
            return VKAPI.put(endpoint, options)
        }
    }
}
