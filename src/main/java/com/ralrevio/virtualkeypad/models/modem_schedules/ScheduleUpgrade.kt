/*
 * Holds whether an upgrade is required and its message, both read from JSON after the base Model
 * fields.
 */
package com.ralrevio.virtualkeypad.models.modem_schedules

import com.ralrevio.virtualkeypad.models.Model

import org.json.JSONObject

class ScheduleUpgrade : Model() {
    var isRequired: Boolean = false
    var message: String? = null

    override fun extract(o: JSONObject) {
        super.extract(o)
        // A missing IsRequired key does not throw; it reads as false.
        this.isRequired = o.optBoolean("IsRequired")
        this.message = o.optString("Message")
    }
}
