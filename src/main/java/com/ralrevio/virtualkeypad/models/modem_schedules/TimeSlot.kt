/*
 * Reads one hour's slot availability from JSON. Every field uses an opt getter, so missing keys
 * give 0, false or an empty string instead of throwing.
 */
package com.ralrevio.virtualkeypad.models.modem_schedules

import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONObject

class TimeSlot : Model() {
    var available: Boolean = false
    var hour: Int=0
    var openSlots: Int=0
    var time: String?=null
    var totalSlots: Int=0

    override fun extract(o: JSONObject) {
        super.extract(o)
        this.hour = o.optInt("Hour")
        this.time = o.optString("Time")
        this.available = o.optBoolean("Available")
        this.totalSlots = o.optInt("TotalSlots")
        this.openSlots = o.optInt("OpenSlots")
    }

}
