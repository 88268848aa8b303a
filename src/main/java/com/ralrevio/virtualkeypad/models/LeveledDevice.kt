/*
 * Adds a level and error details to a device. Missing keys read as defaults: empty strings and
 * level 0.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

open class LeveledDevice : ZWaveDevice() {
    var level: Int = 0
    var errorCode: String = ""
    var errorMessage: String = ""

    @Throws(JSONException::class)
    override fun extract(o: JSONObject) {
        super.extract(o)
        errorCode = o.optString("error_code")
        errorMessage = o.optString("error_message")
        level = o.optInt("level")
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val o = super.jsonify()
        o.put("error_code", errorCode)
        o.put("error_message", errorMessage)
        o.put("level", level)
        return o
    }

    /**
     * True only when nodeSubtype equals "BINARY" exactly.
     */
    fun binary(): Boolean {
        return "BINARY" == nodeSubtype
    }
}
