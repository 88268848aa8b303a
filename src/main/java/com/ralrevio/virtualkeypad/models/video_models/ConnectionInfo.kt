/*
 * ConnectionInfo reads a video server's connection details from JSON and matches the provider
 * string to a Provider key, ignoring case.
 */
package com.ralrevio.virtualkeypad.models.video_models

import com.ralrevio.virtualkeypad.managers.SharedVideoManager.Provider
import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONObject

class ConnectionInfo : Model() {
    var host: String? = null
    var port: Int? = null
    var provider: Provider = Provider.UNKNOWN
    var name: String? = null
    var controlSystemId: Int? = null

    override fun extract(o: JSONObject) {
        super.extract(o)
        port = o.getInt("management_port")
        host = o.getString("host")
        // If the provider key is missing, or its value matches no Provider, this falls back to
        // UNKNOWN instead of making extract fail.
        provider = try {
            Provider.values().first { it.key?.toUpperCase() == o.getString("provider").toUpperCase() }
        } catch (e: Exception) {
            Provider.UNKNOWN
        }
        controlSystemId = o.getInt("control_system_id")
        name = o.getString("name")
    }
}
