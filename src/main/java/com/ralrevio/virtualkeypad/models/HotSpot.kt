/*
 * A hotspot placed on a room image at x,y for one item. It is read from flat JSON and written
 * wrapped under "room_hotspot", with coordinates as strings.
 */
package com.ralrevio.virtualkeypad.models

import org.json.JSONObject

class HotSpot : Model() {
    enum class STATE {
        DELETED, ADDED, NOP
    }

    var id: Int = 0
    var type: String = ""
    var itemNumber: Int = 0
    var x: Int = 0
    var y: Int = 0
    var state: STATE = STATE.NOP

    public override fun extract(o: JSONObject) {
        super.extract(o)
        // Freshly read hotspots start as NOP, so only later edits mark them ADDED or DELETED.
        state = STATE.NOP
        id = o.getInt("id")
        type = o.getString("item_type")
        itemNumber = o.getInt("item_number")
        x = o.getInt("x")
        y = o.getInt("y")
    }

    public override fun jsonify(): JSONObject {
        // Builds a fresh object instead of calling super.jsonify, and leaves id out of the
        // payload.
        val o = JSONObject()
        val json = JSONObject()

        json.put("item_number", itemNumber)
        json.put("item_type", type)
        json.put("x", java.lang.Integer.toString(x))
        json.put("y", java.lang.Integer.toString(y))
        o.put("room_hotspot", json)

        return o
    }
}
