/*
 * Maps a site event between JSON and the Event fields: extract reads ids and message with throwing
 * getters and optional fields with checks, and jsonify writes them back along with createdAt.
 */
package com.ralrevio.virtualkeypad.models.siteModels

import com.ralrevio.virtualkeypad.models.Event

import java.net.URL

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.json.JSONObject

class SiteEvent : Event() {
    var doorSiteNumber: Int? = null

    override fun extract(json: JSONObject) {
        this.id = json.getLong("id")
        this.eventId = json.getLong("events_x1_view_sequence_id")
        this.panelId = json.getLong("panel_id")
        // Collapses a whitespace character followed by one or more U+0001 characters into a single
        // space.
        this.message = json.getString("history_message").replace("(\\s)\\u0001++".toRegex(), " ")
        this.panelSerialNumber = json.getString("panel_serial_number")

        val eventAtString = json.optString("event_at")
        // Skips blank values and the literal text null before parsing; parsed times are shifted to
        // UTC.
        if (!eventAtString.isNullOrBlank() && eventAtString != "null") this.eventAt = DateTime.parse(eventAtString).withZone(DateTimeZone.UTC)

        // first throws when no SubCategory has this id, which falls back to UNKNOWN; a missing
        // subcategory_id reads as 0.
        try { this.subcategory = Event.SubCategory.values().first { it.id == json.optLong("subcategory_id") } }
        catch (e: Exception) { this.subcategory = Event.SubCategory.UNKNOWN }

        if (!json.isNull("image_url")) this.imageUrl = URL(json.optString("image_url"))

        this.doorSiteNumber = json.optInt("site_door_number")
    }

    override fun jsonify(): JSONObject = JSONObject().apply {
        put("id", id)
        put("events_x1_view_sequence_id", eventId)
        put("panel_id", panelId)
        put("history_message", message)
        put("panel_serial_number", panelSerialNumber)
        put("creataed_at", createdAt.toString())
        if (eventAt != null) put("event_at", eventAt.toString())
        if (imageUrl != null) put("image_url", imageUrl.toString()) else put("image_url", JSONObject.NULL)
        put("site_door_number", doorSiteNumber)
    }
}
