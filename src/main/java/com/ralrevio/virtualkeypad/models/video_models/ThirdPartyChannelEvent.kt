/*
 * ThirdPartyChannelEvent reads a recorded event on a video channel from JSON. It turns the event's
 * UTC timestamps into the time zone of the channel's device, which it looks up in
 * SharedVideoManager. Two events are equal when they share a channel id and a start time.
 */
package com.ralrevio.virtualkeypad.models.video_models

import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.models.Model

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.json.JSONObject

class ThirdPartyChannelEvent : Model() {
    var playbackUrl = ""
    var videoChannelId: Int = 0
    var startTime: DateTime? = null
    var endTime: DateTime? = null
    var thumbnailUrl: String? = null
    override fun extract(o: JSONObject) {
        // Each raw timestamp has the UTC zone id appended, so the trailing z in this pattern reads
        // it as UTC.
        val p = DateTimeFormat.forPattern("YYYYMMddHHmmss.SSS z")
        videoChannelId = o.getInt("video_channel_id")
        playbackUrl = o.getString("playback_url")

        videoChannelId = o.getInt("video_channel_id")
        val c = SharedVideoManager.channels[videoChannelId]
        // If the channel or its device is not found, the zone is null, which Joda takes as the
        // default zone.
        startTime = DateTime.parse("${o.getString("start_time")} ${DateTimeZone.UTC.id}", p).withZone(c?.device?.dateTimeZone)
        endTime = DateTime.parse("${o.getString("end_time")} ${DateTimeZone.UTC.id}", p).withZone(c?.device?.dateTimeZone)
        thumbnailUrl = o.optString("thumbnail_url", null)
    }

    override fun jsonify(): JSONObject = super.jsonify()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val event = other as ThirdPartyChannelEvent?

        return if (event!!.startTime != startTime) false else event.videoChannelId == videoChannelId

    }

    override fun hashCode(): Int {
        var result = (videoChannelId xor (videoChannelId ushr 32)).toInt()
        result = result * if (startTime != null) startTime!!.hashCode() else -1
        return result
    }
}
