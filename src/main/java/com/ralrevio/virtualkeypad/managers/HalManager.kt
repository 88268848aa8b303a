/*
 * Fetches the service names for the active billing or control system through HalAPI and keeps them
 * in a Promissory, and asks HalAPI to sync the current system. The companion's init clears that
 * cache when the control system changes or the user logs out.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HalAPI
import com.ralrevio.virtualkeypad.helpers.APIParser
import com.ralrevio.virtualkeypad.helpers.Promissory

import org.json.JSONArray

class HalManager {

    companion object {
        suspend fun syncGoogle() {
            // Throws if there is no current system.
            APIParser.parse {HalAPI.sync("/${ControlSystemsManager.currentSystem!!.id}/sync")}
        }

        suspend fun getServices(): List<String> {
            // Any failure, including a missing site or system, gives an empty list instead of an
            // exception.
            return try {
                 promise.get()
            } catch (ex: Exception) {
                listOf<String>()
            }
        }

        // Services of the current site's billing system (or the current system), cached until cleared
        val promise = Promissory<ArrayList<String>> {

            // A current site takes precedence and must have a billing system; otherwise the
            // current control system's id is used.
            val id = if (SiteManager.currentSite != null) SiteManager.currentSite!!.billingSystem!!.id else ControlSystemsManager.currentSystem!!.id
            val json = APIParser.parse { HalAPI.get("/${id}") }.`object`
            // A null object gives no services, but a response without a services key still throws.
            val services = json?.getJSONArray("services") ?: JSONArray()

            val result = ArrayList<String>()

            for (i in 0..services.length() - 1) {
                result.add(services.getString(i))
            }

            result
        }

        /**
         * Registers both clearing listeners once, when the companion is first initialized.
         */
        init {
            ControlSystemsManager.onChange { _, _ -> promise.clear() }
            LoginManager.onLogout { promise.clear() }
        }
    }
}
