/*
 * Holds a SIP session description read from JSON. Both constructors chain to the base no-argument
 * constructor, and the JSON one then calls extract. extract sets protocol through the base class
 * before reading eight required fields, and any missing field throws JSONException.
 */
package com.ralrevio.virtualkeypad.models.video_models

import org.json.JSONException
import org.json.JSONObject

class ThirdPartyVideoSipProtocol : ThirdPartyVideoProtocol {
    var expiresIn: Int = 0
    var id: String = ""
    var port: Int = 0
    var serverIp: String = ""
    var sipFrom: String = ""
    var sipTo: String = ""
    var state: String = ""
    var tls: Boolean = false

    constructor() : super()
    constructor(`object`: JSONObject) : super() {
        extract(`object`)
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        expiresIn = `object`.getInt("expires_in")
        id = `object`.getString("id")
        port = `object`.getInt("port")
        // The JSON key "server" is stored as serverIp.
        serverIp = `object`.getString("server")
        sipFrom = `object`.getString("sip_from")
        sipTo = `object`.getString("sip_to")
        state = `object`.getString("state")
        tls = `object`.getBoolean("tls")
    }
}
