package com.ralrevio.virtualkeypad.models

import java.net.URL
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.json.JSONObject

class Event : Model() {
    var id = 0
    var eventId = 0
    var panelId = 0
    var imageUrl: URL? = null
    var message = ""
    var panelSerialNumber = ""
    var createdAt: LocalDate = LocalDate()

    override fun extract(json: JSONObject) {
        super.extract(json)
        id = json.getInt("id")
        eventId = json.getInt("event_id")
        panelId = json.getInt("panel_id")
        message = json.getString("message").replace(Regex("(\\s)\\u0001++"), " ")
        panelSerialNumber = json.getString("panel_serial_number")
        // The date is taken in the device's default zone, so it can differ from the date written
        // in created_at.
        createdAt = LocalDate(DateTime.parse(json.getString("created_at")).withZone(DateTimeZone.getDefault()))
        if (!json.isNull("image_url")) imageUrl = URL(json.optString("image_url"))
    }

    override fun jsonify(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("event_id", eventId)
        json.put("panel_id", panelId)
        json.put("message", message)
        json.put("panel_serial_number", panelSerialNumber)
        // Only the date is written, so the time of day is lost on a round trip.
        json.put("created_at", createdAt.toString())
        json.put("image_url", imageUrl?.toString() ?: JSONObject.NULL)
        return json
    }

    override fun match(term: String): Boolean {
        // Matching ignores case. Weekday and month names follow the default locale.
        return ("${createdAt.dayOfMonth} ${createdAt.monthOfYear} ${createdAt.year} ${createdAt.toString("EEEE")} ${createdAt.toString("MMMM")} $message").contains(term, true)
    }

}
