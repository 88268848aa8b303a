/*
 * Builds the REST calls for panel profiles and customer linked profiles and passes each to VKAPI
 * or JobsAPI, returning the Deferred response without awaiting it. Panel calls read the id of
 * ControlSystemsManager.currentSystem when they run. Linked-profile calls read the customer id of
 * LoginManager.currentUser when they run. A system must therefore be selected, or a user with a
 * customer logged in, before calling, or the !! throws a NullPointerException. Batch saves go to
 * JobsAPI instead of the /v2 VKAPI paths.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

/**
 * All calls pertaining to panel Profiles
 */
class ProfileAPI : VKAPI() {
    companion object {

        /**
         * Asks for a page size of 100 and sends no page parameter, unlike getLinked, which takes
         * the page from its caller.
         */
        suspend fun get() : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.id
            return VKAPI.get("/v2/panels/${panelID}/profiles",
                    hashMapOf("page_size" to "100"))
        }

        suspend fun new() : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.id
            return VKAPI.get("/v2/panels/${panelID}/profiles/new")
        }

        /**
         * Create Profile
         */
        suspend fun create(`object`: JSONObject) : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.id
            return VKAPI.post("/v2/panels/${panelID}/profiles/",
                    `object`)
        }

        suspend fun delete(id: Int) : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.id
            return VKAPI.delete("/v2/panels/${panelID}/profiles/${id}")
        }

        /**
         * Update Profile
         */
        suspend fun update(id: Int, `object`: JSONObject) : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.id
            return VKAPI.put("/v2/panels/${panelID}/profiles/${id}",
                    `object`)
        }

        suspend fun refresh() : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.id
            return VKAPI.post("/v2/panels/${panelID}/profiles/refresh")
        }

        /**
         * Get Linked Accounts
         */
        suspend fun getLinked(page: Int) : Deferred<APIResponse> {
            val customerID = LoginManager.currentUser!!.customer!!.id
            // The page number and page size are sent as Int values, not Strings as in get().
            // Callers step through the pages by changing page.
            val params = mapOf("page" to page,
                    "page_size" to 100)
            return VKAPI.get("/v2/customers/${customerID}/linked_profiles",
                    params)

        }
        /**
         * New Linked Accounts
         */
        suspend fun newLinked() : Deferred<APIResponse> {
            val customerID = LoginManager.currentUser!!.customer!!.id
            return VKAPI.get("/v2/customers/${customerID}/linked_profiles/new")
        }

        /**
         * Delete Linked Account
         */
        suspend fun deleteLinked(id: Int) : Deferred<APIResponse> {
            return VKAPI.delete("/v2//linked_profiles/${id}")

        }

        /**
         * Update Linked Account
         */
        suspend fun updateLinked(id: Int, `object`: JSONObject) : Deferred<APIResponse> {
            return VKAPI.put("/v2//linked_profiles/${id}",
                    `object`)
        }

        /**
         * The whole params object is posted as the body to a JobsAPI /api/v1/batch path, not to
         * the VKAPI /v2 paths the other methods use.
         */
        suspend fun batchLinkedProfileSave(params: JSONObject)
            : Deferred<APIResponse> {
            val customerID = LoginManager.currentUser!!.customer!!.id
            return JobsAPI.post("/api/v1/batch/customers/${customerID}/x1profiles",
                    params)
        }
    }
}
