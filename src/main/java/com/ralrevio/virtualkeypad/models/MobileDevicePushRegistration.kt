/*
 * Push registration record read through extract and written by jsonify, where doDelete marks it
 * for removal in the output.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class MobileDevicePushRegistration : Model {
    var id: Int? = null
    var token = ""
    var appId = ""
    var doDelete = false

    @Throws(JSONException::class)
    constructor(`object`: JSONObject) {
        extract(`object`)
    }

    constructor()

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        // Each key is required, and getInt throws JSONException when id is missing or not numeric.
        id = `object`.getInt("id")
        token = `object`.getString("token")
        appId = `object`.getString("app_id")
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val result = super.jsonify()
        // A null id, as on a record made with the empty constructor, is left out.
        if (id != null) {
            result.put("id", id)
        }
        result.put("token", token)
        result.put("app_id", appId)
        if (doDelete) {
            result.put("_destroy", true)
        }
        return result
    }
}
