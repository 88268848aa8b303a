/*
 * Action carrying a level, capped at 99 on read (so 255 becomes 99) and written nested under
 * "settings".
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONException
import org.json.JSONObject

class LeveledDeviceAction : Action() {
    var level: Int = 0

    @Throws(JSONException::class)
    override fun extract(o: JSONObject) {
        super.extract(o)

        level = minOf(o.getInt("level"), 99)
    }

    @Throws(JSONException::class)
    override fun jsonify(): JSONObject {
        val o = super.jsonify()

        val settings = JSONObject()
        settings.put("level", level)
        o.put("settings", settings)
        return o
    }
}
