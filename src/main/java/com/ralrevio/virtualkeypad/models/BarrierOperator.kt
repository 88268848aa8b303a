/*
 * Maps a barrier operator's JSON to fields and back, adding status, position and error keys to the
 * parent's; missing keys read as empty strings or 0.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class BarrierOperator : ZWaveDevice() {
    var status = ""
    var position = 0
    var errorCode = ""
    var errorMessage = ""

    override fun extract(o: JSONObject) {
        super.extract(o)
        errorCode = o.optString("error_code")
        errorMessage = o.optString("error_message")
        status = o.optString("status")
        position = o.optInt("position")
    }

    override fun jsonify(): JSONObject {
        val o = super.jsonify()
        o.put("error_code", errorCode)
        o.put("error_message", errorMessage)
        o.put("status", status)
        o.put("position", position)
        return o
    }

    /**
     * True while a cached change is PENDING or the barrier reports it is mid-travel.
     */
    override fun changing(): Boolean =
        cacheStatus == "PENDING" || status == "OPENING" || status == "CLOSING"
}
