/*
 * Keeps the system options for the current control system in memory, and reads, sends and
 * refreshes them through SystemOptionsAPI. Reads go through a Promissory wrapped around load. load
 * parses the fetched data and, when APIParser reports it missing, asks the server to refresh and
 * reads again. Update and refresh each wait on a server job through JobStatusManager before
 * reading again. A change of control system wipes both the options and the promise.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.api.MissingError
import com.ralrevio.virtualkeypad.api.ParseError
import com.ralrevio.virtualkeypad.api.SystemOptionsAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory
import com.ralrevio.virtualkeypad.models.SystemOption
import org.json.JSONException
import org.json.JSONObject

object SystemOptionsManager {

    // Data.
    var options: SystemOption? = null

    // Promise.
    private val promise = Promissory { load() }
    suspend fun get() = promise.get()

    /*
     * Load.
     */
    suspend fun load(): SystemOption {
        options =
            try {
                // Fetch and parse the current options.
                val parser = APIParser.namedSingletonParser
                try {
                    parser.parse(SystemOptionsAPI.get().await(), SystemOption::class.java.newInstance()) as SystemOption
                } catch (e: Exception) {
                    // Every fetch or parse failure is mapped by APIParser.errorFor, so a
                    // MissingError reaching the outer catch starts a refresh instead of failing
                    // the load.
                    throw APIParser.errorFor(e)
                }
            } catch (e: MissingError) {
                // Fetch it fresh from the server.
                refresh()
            }
        return this.options!!
    }

    /*
     * Send updated options to server.
     */
    suspend fun update(): SystemOption {
        val data = JSONObject()
        try {
            // Options must already be loaded here, and the payload nests them under
            // "system_options".
            data.put("system_options", options!!.jsonify())
        } catch (e: JSONException) {
            throw ParseError(R.string.error_updating_options, e)
        }
        JobStatusManager.waitOnJob(SystemOptionsAPI.update(data))
        promise.clear()

        return this.get()
    }

    /*
     * Request system options refresh.
     */
    suspend fun refresh(): SystemOption {
        JobStatusManager.waitOnJob(SystemOptionsAPI.refresh())
        return promise.get(true)
    }

    /*
     * Get keypad type.
     */
    enum class KEYPAD_TYPE {
        ECP, DSC, NORMAL
    }
    /**
     * Matching ignores case, so "e" gives ECP, and missing options or a missing kpadInput give
     * NORMAL.
     */
    val keypadType: KEYPAD_TYPE
        get() {
            // Switch based on type.
            return when (this.options?.kpadInput?.uppercase()) {
                "E" -> KEYPAD_TYPE.ECP
                "D" -> KEYPAD_TYPE.DSC
                else -> KEYPAD_TYPE.NORMAL
            }
        }

    /**
     * Init.
     */
    init {
        // Clear options and promise on control system change.
        ControlSystemsManager.onChange { _, _ ->
            options = null
            promise.clear()
        }
    }
}
