/*
 * Adds two boolean area flags to the V1Model fields. They are read through parseBool and written
 * back through formatBool under the same keys.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

/**
 * SystemAreaInformation is the information for a given System Area.
 */
class SystemAreaInformation : V1Model() {
    var areaSch = false
    var closeChk = false

    override fun extract(j: JSONObject) {
        super.extract(j)
        // j[...] throws when the key is absent.
        areaSch = parseBool(j["area_sch"])
        closeChk = parseBool(j["close_chk"])
    }

    override fun jsonify(): JSONObject {
        val o = super.jsonify()
        o.put("area_sch", formatBool(areaSch))
        o.put("close_chk", formatBool(closeChk))
        return o
    }
}
