/*
 * Adds a light level to Action, read from a top-level level key but written back nested under
 * settings.
 */
package com.ralrevio.virtualkeypad.models

import kotlin.math.min
import org.json.JSONObject

class LightAction : Action() {
    var level = 0

    override fun extract(json: JSONObject) {
        super.extract(json)
        // Capped at 99: 150 becomes 99; lower values pass unchanged.
        level = min(json.getInt("level"), 99)
    }

    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        val settings = JSONObject()
        settings.put("level", level)
        json.put("settings", settings)
        return json
    }
}
