/*
 * Maps a stored payment card to and from JSON. Both directions use the same seven keys, so extract
 * can read back what jsonify writes.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class PayCard : Model() {

    var id = ""
    var brand = ""
    var isDefault = false
    var expMonth = 0
    var expYear = 0
    var last4 = ""
    var logo = ""

    override fun extract(json: JSONObject) {
        // Every key is read with a throwing getter, so a card that lacks any field fails with
        // JSONException.
        id = json.getString("id")
        brand = json.getString("brand")
        isDefault = json.getBoolean("default")
        expMonth = json.getInt("exp_month")
        expYear = json.getInt("exp_year")
        last4 = json.getString("last4")
        logo = json.getString("logo")
    }

    override fun jsonify(): JSONObject {
        val `object` = JSONObject()
        `object`.put("id", id)
        `object`.put("brand", brand)
        // The Kotlin field isDefault is stored under the JSON key default.
        `object`.put("default", isDefault)
        `object`.put("exp_month", expMonth)
        `object`.put("exp_year", expYear)
        `object`.put("last4", last4)
        `object`.put("logo", logo)
        return `object`
    }
}
