/*
 * Calls the version 1 favorites endpoints for a control panel. Most calls build their path from
 * the legacyId of ControlSystemsManager.currentSystem, so a current system must be set first; the
 * !! throws a NullPointerException otherwise. activate is the exception, because it takes legacyId
 * as an argument. Listing comes in two forms that differ only in the safe flag. Create posts and
 * update puts a JSONObject, while delete and deleteAction address a favorite or one of its actions
 * by id.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager

import kotlinx.coroutines.Deferred

import org.json.JSONObject

class FavoriteAPI: VKAPI() {
    companion object {
        /**
         * Sends safe=true; refresh below hits the same path and differs only in sending
         * safe=false.
         */
        suspend fun get(): Deferred<APIResponse> {
            val url = "/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/favorites"

            val params: HashMap<String, Any?> = hashMapOf(
                "safe" to "true"
            )

            return get(url, params)
        }

        suspend fun refresh(): Deferred<APIResponse> {
            val url = "/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/favorites"

            val params: HashMap<String, Any?> = hashMapOf(
                "safe" to "false"
            )

            return get(url, params)
        }

        /**
         * Uses the caller's legacyId rather than currentSystem, so it can target a panel other
         * than the current one.
         */
        suspend fun activate(legacyId: String, id: Int, usercode: String?): Deferred<APIResponse> {
            val url = "/1/panels/${legacyId}/favorites/${id}/activate"

            val params: HashMap<String, Any?> = hashMapOf()
            // A null usercode leaves auth_user_code out of the request entirely, instead of
            // sending an empty value.
            usercode?.let { params["auth_user_code"] = it }

            return post(url, params)
        }
        suspend fun create(`object`: JSONObject): Deferred<APIResponse> {
            // This path ends with a slash after favorites, unlike the update and delete paths.
            val url = "/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/favorites/"

            return post(url, `object`)
        }
        suspend fun update(id: Int, `object`: JSONObject): Deferred<APIResponse> {
            val url = "/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/favorites/${id}"

            return put(url, `object`)
        }
        suspend fun delete(id: Int): Deferred<APIResponse> {
            val url = "/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/favorites/${id}"

            return delete(url)
        }
        /**
         * Removes one action from a favorite, with both ids in the path.
         */
        suspend fun deleteAction(favoriteId: Int, actionId: Int): Deferred<APIResponse> {
            val url = "/1/panels/${ControlSystemsManager.currentSystem!!.panel.legacyId}/favorites/${favoriteId}/actions/$actionId"

            return delete(url)
        }
    }
}
