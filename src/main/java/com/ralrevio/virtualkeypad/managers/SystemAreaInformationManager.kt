/*
 * Caches the connected system's area information and keeps it in step with the server. get parses
 * a fetch into the cache; update posts the cache and refresh asks the server to rebuild it, each
 * waiting on the job and then reading back through get.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.api.ParseError
import com.ralrevio.virtualkeypad.api.SystemAreaInformationAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.SystemAreaInformation

import org.json.JSONException
import org.json.JSONObject

object SystemAreaInformationManager {
    var information = SystemAreaInformation()

    /**
     * A null current system or panel makes this false; only an XR550 panel yields true.
     */
    fun supportsAreaInformation(): Boolean =
            ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XR550

    suspend fun get(): SystemAreaInformation {
        try {
            val model = try {
                APIParser.namedSingletonParser.parse(
                    SystemAreaInformationAPI.get().await(),
                    SystemAreaInformation::class.java.newInstance(),
                )
            } catch (exception: Exception) {
                // Fetch and parse failures are mapped to API errors; a MissingError from here
                // reaches the outer catch.
                throw APIParser.errorFor(exception)
            }

            information = model

            return model
        } catch (exception: MissingError) {
            // Missing information is requested anew through a refresh
            return refresh()
        }
    }

    suspend fun update(): SystemAreaInformation {
        val updateJSON = JSONObject()

        try {
            // Sends the cached object, so callers edit information before calling update.
            updateJSON.put("system_area_information", information.jsonify())
        } catch (exception: JSONException) {
            throw ParseError(R.string.failed_to_update_area_information, exception)
        }

        // Waiting on the job first lets the following get read the applied values.
        JobStatusManager.waitOnJob(SystemAreaInformationAPI.update(updateJSON))

        return get()
    }

    suspend fun refresh(): SystemAreaInformation {
        JobStatusManager.waitOnJob(SystemAreaInformationAPI.refresh())

        return get()
    }

}
