/*
 * Carries the target status for a barrier action: extract needs a top-level "status" (getString
 * throws without it), while jsonify writes it nested under "settings".
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class BarrierOperatorAction : Action() {
    var status = ""
    override fun extract(o: JSONObject) {
        super.extract(o)
        status = o.getString("status")
    }

    override fun jsonify(): JSONObject {
        val o = super.jsonify()
        val settings = JSONObject()
        settings.put("status", status)
        o.put("settings", settings)
        return o
    }
}
