/*
 * Holds a zone's number and name, both read from required JSON keys. validate runs after extract,
 * and the zone displays itself by its trimmed name.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class ControlSystemZone : Model {
    var number: Int = 0
    var name: String = ""

    @Throws(JSONException::class)
    constructor(o: JSONObject) : super() {
        extract(o)
        validate()
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        number = `object`.getInt("number")
        name = `object`.getString("name")
    }

    override fun toString(): String {
        // Strips spaces and control characters from both ends, so "  Front Door\n" shows as "Front
        // Door".
        return name.trim { it <= ' ' }
    }
}
