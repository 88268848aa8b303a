/*
 * Lock device model that adds a status string and a battery percentage to what ZWaveDevice reads
 * and writes, and counts as changing only while cacheStatus is PENDING.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class Lock : ZWaveDevice() {
    var status = ""
    var battery_percent = 0

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        // Missing keys don't throw here: optString gives an empty string and optInt gives 0.
        status = `object`.optString("status")
        battery_percent = `object`.optInt("battery_percent")
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val result = super.jsonify()
        result.put("status", status)
        result.put("battery_percent", battery_percent)
        return result
    }

    override fun changing(): Boolean {
        return "PENDING" == cacheStatus
    }
}
