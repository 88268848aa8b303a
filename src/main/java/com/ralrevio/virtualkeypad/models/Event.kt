package com.ralrevio.virtualkeypad.models

import java.net.URL
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate
import org.json.JSONObject

open class Event : Model(), Comparable<Event> {
    var id: Long = 0
    var eventId: Long = 0
    var panelId: Long = 0
    var imageUrl: URL? = null
    var message = ""
    var panelSerialNumber = ""
    var createdAt: LocalDate = LocalDate()
    var eventAt: DateTime? = null
    var subcategory: SubCategory = SubCategory.UNKNOWN

    /**
     * When the event happened: eventAt, or the start of createdAt's day when there is none.
     */
    val dateTime: DateTime
        get() = eventAt ?: createdAt.toDateTimeAtStartOfDay()

    /**
     * Pattern of the date header above a day's rows.
     */
    open val displayFormat: String = "EEEE, MMMM d, yyyy"

    /**
     * Ids use the same numbers as ClientEvent.Category.
     */
    enum class SubCategory(val id: Long) {
        INVALID_CODE(1),

        UNKNOWN(-1)
    }

    override fun extract(json: JSONObject) {
        super.extract(json)
        id = json.getLong("id")
        eventId = json.getLong("event_id")
        panelId = json.getLong("panel_id")
        message = json.getString("message").replace(Regex("(\\s)\\u0001++"), " ")
        panelSerialNumber = json.getString("panel_serial_number")
        // The date is taken in the device's default zone, so it can differ from the date written
        // in created_at.
        createdAt = LocalDate(DateTime.parse(json.getString("created_at")).withZone(DateTimeZone.getDefault()))
        if (!json.isNull("image_url")) imageUrl = URL(json.optString("image_url"))
        // Read as in SiteEvent: a blank or "null" event_at leaves eventAt unset, and an unknown
        // subcategory_id gives UNKNOWN.
        val eventAtString = json.optString("event_at")
        if (!eventAtString.isNullOrBlank() && eventAtString != "null") eventAt = DateTime.parse(eventAtString).withZone(DateTimeZone.UTC)
        subcategory = SubCategory.values().firstOrNull { it.id == json.optLong("subcategory_id") } ?: SubCategory.UNKNOWN
    }

    override fun jsonify(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("event_id", eventId)
        json.put("panel_id", panelId)
        json.put("message", message)
        json.put("panel_serial_number", panelSerialNumber)
        // created_at is written as a date only; event_at keeps the time.
        json.put("created_at", createdAt.toString())
        json.put("image_url", imageUrl?.toString() ?: JSONObject.NULL)
        if (eventAt != null) json.put("event_at", eventAt.toString())
        json.put("subcategory_id", subcategory.id)
        return json
    }

    override fun match(term: String): Boolean {
        // Matching ignores case. Weekday and month names follow the default locale.
        return ("${createdAt.dayOfMonth} ${createdAt.monthOfYear} ${createdAt.year} ${createdAt.toString("EEEE")} ${createdAt.toString("MMMM")} $message").contains(term, true)
    }

    /**
     * Newest first; events at the same moment are ordered by eventId, so none is dropped from a
     * sorted set.
     */
    override fun compareTo(other: Event): Int {
        val byTime = other.dateTime.compareTo(dateTime)
        return if (byTime != 0) byTime else other.eventId.compareTo(eventId)
    }
}
