/*
 * Manages rooms of the selected panel through the /1 endpoints. These are keyed by panel.legacyId,
 * not the id the /v2 calls use. Listing, update and delete are plain VKAPI requests. Creation
 * posts multipart form data, and photo and thumbnail fetches use getBytes to get raw bytes. Each
 * method reads currentSystem when called, so a system must be selected first or the !! throws.
 */
package com.ralrevio.virtualkeypad.api

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import kotlinx.coroutines.Deferred
import org.json.JSONObject

class RoomsAPI : VKAPI() {
    companion object {

        suspend fun get() : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.panel.legacyId
            return VKAPI.get("/1/panels/${panelID}/rooms")
        }

        /**
         * Create Rooms
         */
        suspend fun create(params: Map<String, Any>) : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.panel.legacyId
            // Create sends its params through VKAPI.authorize before the multipart post. The same
            // step is not applied in update, which sends its JSON object as the PUT body
            // unchanged, so callers build the two request kinds differently.
            return VKAPI.postMultipart("/1/panels/${panelID}/rooms",
                    VKAPI.authorize(params))
        }

        suspend fun update(id: Int, jsonObject: JSONObject) : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.panel.legacyId
            return VKAPI.put("/1/panels/${panelID}/rooms/$id",
                    jsonObject)
        }

        suspend fun getPhoto(id: Int) : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.panel.legacyId
            // Fetches the full-size photo as bytes with an empty query map. getThumbnail differs
            // only by the /thumb suffix.
            return VKAPI.getBytes("/1/panels/${panelID}/rooms/$id/photo", mapOf())
        }

        suspend fun getThumbnail(id: Int) : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.panel.legacyId
            return VKAPI.getBytes("/1/panels/${panelID}/rooms/$id/photo/thumb", mapOf())
        }

        /**
         * Delete a room
         */
        suspend fun delete(id: Int) : Deferred<APIResponse> {
            val panelID = ControlSystemsManager.currentSystem!!.panel.legacyId
            return VKAPI.delete("/1/panels/${panelID}/rooms/$id")
        }
    }
}
