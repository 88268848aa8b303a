/*
 * Converts a video action to and from JSON, keeping a single video channel id that is also updated
 * whenever a PlayableVideoStream is assigned.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.models.video_models.PlayableVideoStream

import org.json.JSONArray
import org.json.JSONObject

class VideoAction : Model() {

    // Setting the channel keeps videoChannelId in sync
    var channel: PlayableVideoStream? = null
        set(value) {
            field = value
            // Clearing the channel resets the id to 0.
            videoChannelId = value?.id ?: 0
        }
    var customerId: Int = 0
    var id: Int = 0
    var siteId: Int = 0
    var videoChannelId = 0
    var name: String? = ""

    override fun extract(o: JSONObject) {
        super.extract(o)
        this.id = o.optInt("id")
        this.name = o.optString("name")
        this.customerId = o.optInt("customer_id")
        this.siteId = o.optInt("site_id")
        try{
            // Only the first entry is kept; a missing key, an empty array or a non-numeric first
            // entry all yield 0.
            val array = o.optJSONArray("video_channel_ids")
            videoChannelId = array?.getInt(0) ?: 0
        }catch (ex: Exception){
            videoChannelId = 0
        }

    }

    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        json.put("name", name)
        json.put("customer_id", customerId)
        json.put("site_id", siteId)
        // The single id goes back out as a one-element array, so an unset id is sent as [0].
        val array = JSONArray()
        array.put(videoChannelId)
        json.put("video_channel_ids", array)
        return json
    }
}
