/*
 * Holds a customer record read from JSON by extract: the id, name, access type and dealer id, plus
 * Unikey settings built from an optional nested object.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class Customer : Model() {

    var id = 0
    var name: String = ""
    var accessType: String = ""
    var dealerId = 0
    var unikeySettings: UnikeySettings? = null

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        // getInt and getString throw JSONException when a key is missing, so a partial object
        // stops extraction partway through.
        id = `object`.getInt("id")
        name = `object`.getString("name")
        dealerId = `object`.getInt("dealer_id")
        accessType = `object`.getString("access_type")
        // optJSONObject yields null when unikey_settings is absent or is not an object, and that
        // null is passed on to UnikeySettings.
        unikeySettings = UnikeySettings(`object`.optJSONObject("unikey_settings"))
    }
}
