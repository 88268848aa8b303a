/*
 * Wraps ProgrammingAPI calls for a dealer's panels. getStatus fetches a summary and fills a
 * ProgrammingStatus with the plain singleton parser, turning any failure into the error from
 * APIParser.errorFor. getConnectStatus records, per serial number, whether the connect check
 * succeeded in the shared hasConnectedMap.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.APIError
import com.ralrevio.virtualkeypad.api.ProgrammingAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.models.ProgrammingStatus
import java.net.HttpURLConnection
import java.util.HashMap

object ProgrammingManager {

    /**
     * Keyed by serial number: true after a successful connect check, false after any APIError, and
     * absent until getConnectStatus has run for that serial.
     */
    var hasConnectedMap: MutableMap<String, Boolean> = HashMap()


    suspend fun getStatus(dealerId: Int, panelId: Int): ProgrammingStatus {
        val parser = APIParser.plainSingletonParser
        try {
            val jsonObject = ProgrammingAPI.getSummary(dealerId, panelId).await()
            // The parser fills a new, empty ProgrammingStatus made by reflection.
            return parser.parse(jsonObject, ProgrammingStatus::class.java.newInstance())
        } catch (ex: Exception) {
            throw APIParser.errorFor(ex)
        }
    }

    suspend fun getConnectStatus(dealerId: Int, serialNumber: String)  {
        try {
            ProgrammingAPI.getConnectStatus(dealerId, serialNumber).await();
            hasConnectedMap[serialNumber] = true
        } catch (error: APIError) {
            val response = error.response!!
            hasConnectedMap[serialNumber] = false
            // A 404 only marks the serial number as not connected
            if (response.statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                throw error
            }
        }
    }
}
