/*
 * Adds a close-check flag and keypad input to V1Model, but jsonify writes back only the flag.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class SystemOption : V1Model() {
    var closeChk = false
    var kpadInput = ""

    override fun extract(j: JSONObject) {
        super.extract(j)
        // A missing key reaches parseBool as an empty string instead of throwing.
        closeChk = parseBool(j.optString("close_chk", ""))
        kpadInput = j.optString("kpad_input")
    }

    override fun jsonify(): JSONObject {
        val o = super.jsonify()
        o.put("close_chk", formatBool(closeChk))
        return o
    }
}
