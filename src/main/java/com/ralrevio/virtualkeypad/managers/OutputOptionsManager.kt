/*
 * Caches the control system's output options in a singleton and syncs them with the server through
 * jobs awaited by JobStatusManager. get and refresh fetch and store a copy, update sends the
 * cached copy and stores the server's reply. The cache is cleared on control system changes, so it
 * must be fetched again before updating.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.OutputOptionsAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.models.OutputOptions
import org.json.JSONObject

object OutputOptionsManager {
    var options: OutputOptions? = null

    init {
        // Clearing the cache here keeps options loaded for one system from being sent to another.
        ControlSystemsManager.onChange { _, _ -> options = null }
    }

    /**
     * Any null in the chain to outputOptionEditEnabled makes this false.
     */
    fun available(): Boolean =
        ControlSystemsManager.connected && ControlSystemsManager.currentSystem?.servicesManager?.outputOptionEditEnabled == true


    /**
     * Any error from the fetch, including the one built by errorFor, is replaced by a refresh
     * call, whose own errors reach the caller.
     */
    suspend fun get(): OutputOptions {
        return try {
            try {
                val response = JobStatusManager.waitOnJob(OutputOptionsAPI.get())
                val result = APIParser.namedSingletonParser.parse(response, OutputOptions::class.java.newInstance())
                options = result as OutputOptions
                result
            } catch (e: Exception) {
                throw APIParser.errorFor(e)
            }
        } catch (e: Throwable) {
            // Any failure falls back to a full refresh
            refresh()
        }
    }

   suspend fun uiUpdate(isNew: Boolean): OutputOptions {
        if (isNew) {
            Logger.log(Logger.Level.ANALYTICS, "Actions", "Created Standard Action")
        }
        return update()
    }

    private suspend fun update(): OutputOptions {
        val data = JSONObject()
        // options must already be loaded by get or refresh; if it is null this throws before any
        // request is sent.
        data.put("output_options", options!!.toJSONObject())
        return try {
            val response = JobStatusManager.waitOnJob(OutputOptionsAPI.put(data))
            val result = APIParser.responseSingletonParser.parse(response, OutputOptions::class.java.newInstance())
            options = result as OutputOptions
            result
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }

    suspend fun refresh(): OutputOptions {
        return try {
            val response = JobStatusManager.waitOnJob(OutputOptionsAPI.refresh())
            val result = APIParser.responseSingletonParser.parse(response, OutputOptions::class.java.newInstance())
            options = result as OutputOptions
            result
        } catch (e: Exception) {
            throw APIParser.errorFor(e)
        }
    }
}
