/*
 * Lock action model that carries the wanted lock status on top of Action's fields.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class LockAction : Action() {
    var status = ""

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        status = `object`.getString("status")
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val result = super.jsonify()

        // Status is read from the top level in extract but written nested under a settings object
        // here.
        val settings = JSONObject()
        settings.put("status", status)

        result.put("settings", settings)

        return result
    }
}
