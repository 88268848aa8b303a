/*
 * ThirdPartyDeviceEvent maps an event reported by a video device between JSON and its fields.
 * jsonify writes created_at back in ISO form.
 */
package com.ralrevio.virtualkeypad.models.video_models

import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.models.Model

import org.joda.time.DateTime
import org.json.JSONObject

class ThirdPartyDeviceEvent : Model() {
    var acknowledged = false
    var createdAt: DateTime? = null
    var eventId: Long = 0
    var eventType = ""
    var favorite = false
    var videoDeviceId: Int = 0

    override fun extract(`object`: JSONObject) {
        super.extract(`object`)
        // getBoolean throws when acknowledged or favorite is missing from the object.
        acknowledged = parseBool(`object`.getBoolean("acknowledged"))
        createdAt = parseThirdPartyVideoTime(parseString(`object`, "created_at"))
        eventId = `object`.getLong("event_id")
        eventType = `object`.getString("event_type")
        favorite = `object`.getBoolean("favorite")
        videoDeviceId = `object`.getInt("video_device_id")
    }

    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        json.put("acknowledged", acknowledged)
        json.put("created_at", TimeHelper.formatISOTime(createdAt))
        json.put("event_id", eventId)
        json.put("event_type", eventType)
        json.put("favorite", favorite)
        json.put("video_device_id", videoDeviceId)
        return json
    }

    /**
     * Null or empty input gives null. Anything else is parsed as an ISO-8601 string by
     * DateTime.parse, which throws on a malformed value.
     */
    fun parseThirdPartyVideoTime(timeString: String?): DateTime? {
        if (timeString == null || timeString == "") return null
        return DateTime.parse(timeString)
    }
}
