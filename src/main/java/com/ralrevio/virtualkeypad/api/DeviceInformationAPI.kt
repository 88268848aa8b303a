/*
 * Builds the panel device-information requests. get pages through a given panel's devices, while
 * refresh, update and lockdown read the selected panel from ControlSystemsManager, so a panel must
 * be selected before they are called. lockdownSite targets a whole site instead and goes through
 * JobsAPI.betterPost.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class DeviceInformationAPI : VKAPI() {
    companion object {
        suspend fun get(page: Int, id: Int): Deferred<APIResponse> {
            val path = "/v2/panels/$id/device_informations"
            val params = HashMap<String, Any>()
            params["page"] = page
            // Page size is fixed at 100, so the caller only advances page to walk the list.
            params["page_size"] = 100
            return get(path, params)
        }

        /**
         * Refreshes the device information of the current system
         */
        suspend fun refresh(): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/device_informations/refresh"
            val params = HashMap<String, Any>()
            // Both the current system and the current user code must be set, or !! throws a
            // NullPointerException before any request is made.
            params["auth_user_code"] = ControlSystemsManager.currentUsercode!!
            return post(path, params)
        }

        /**
         * Update a device
         *
         * @param number Device number
         */
        suspend fun update(number: Int, status: String): Deferred<APIResponse> {
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/device_informations/" + number
            val params = HashMap<String, Any>()
            params["status"] = status
            params["auth_user_code"] = ControlSystemsManager.currentUsercode!!
            return put(path, params)
        }

        /**
         * Starts a lockdown on the current system
         */
        suspend fun lockdown(): Deferred<APIResponse> {
            // Unlike refresh and update, no auth_user_code is sent, so only the current system is
            // required.
            val path = "/v2/panels/${ControlSystemsManager.currentSystem!!.id}/device_informations/lockdown"
            val params = HashMap<String, Any>()
            return post(path, params)
        }

        /**
         * Starts a lockdown on the given site, sending the user code when present
         */
        suspend fun lockdownSite(siteId: Int, userCode: String?): Deferred<APIResponse> {
            val path = "/api/v1/batch/x1/site_id/" + siteId + "/lockdown"
            val params = mutableMapOf<String, Any>()
            if (userCode != null) {
                params["auth_user_code"] = userCode
            }
            // The body is an empty JSON object, and the user code goes in the parameter map only
            // when it is non-null.
            return JobsAPI.betterPost(path, JSONObject(), params)
        }
    }
}
