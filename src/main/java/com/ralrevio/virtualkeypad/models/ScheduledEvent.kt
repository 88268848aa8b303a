/*
 * Holds one scheduled event mapped to JSON with capitalised keys: extract fills every field, and
 * jsonify writes the same five keys back, with both DateTime fields as ISO strings.
 */
package com.ralrevio.virtualkeypad.models

import org.joda.time.DateTime
import org.json.JSONObject

class ScheduledEvent : Model {
    var id = 0
    var active = false
    var endPOD = DateTime()
    var startPOD = DateTime()
    var panelOdId = 0

    constructor()

    constructor(o: JSONObject) {
        extract(o)
    }

    /**
     * Every key is required; a missing key or an unparsable date makes the org.json or Joda call
     * throw.
     */
    override fun extract(o: JSONObject) {
        id = o.getInt("Id")
        active = o.getBoolean("Active")
        endPOD = DateTime(o.getString("EndPOD"))
        startPOD = DateTime(o.getString("StartPOD"))
        panelOdId = o.getInt("PanelODId")
    }

    override fun jsonify(): JSONObject {
        val `object` = JSONObject()
        `object`.put("Id", id)
        `object`.put("Active", active)
        `object`.put("EndPOD", endPOD.toString())
        `object`.put("StartPOD", startPOD.toString())
        `object`.put("PanelODId", panelOdId)
        return `object`
    }
}
