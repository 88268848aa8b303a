/*
 * Clip maps a stored video clip between its server JSON and Kotlin fields. extract fills the
 * properties from a parsed object, and jsonify writes them back under the same keys, with the base
 * Model handling its own fields first.
 */
package com.ralrevio.virtualkeypad.models.video_models

import com.ralrevio.virtualkeypad.helpers.TimeHelper
import com.ralrevio.virtualkeypad.models.Model

import org.joda.time.DateTime
import org.json.JSONObject

class Clip : Model() {
    var flagged = false
    var createdAt = DateTime()
    var id: Long = 0
    var name: String = ""
    var url: String = ""
    var cameraId = -1
    var contentType = ""

    override fun extract(`object`: JSONObject) {
        super.extract(`object`)

        flagged = parseBool(`object`["flagged"])
        // The !! makes extract throw when TimeHelper cannot parse created_at.
        createdAt = TimeHelper.parseDateTime(`object`.getString("created_at"))!!
        id = `object`.getLong("id")
        name = `object`.getString("name")
        url = `object`.getString("url")
        cameraId = `object`.getInt("video_channel_id")
        // A clip with no content_type is given video/mp4.
        contentType = `object`.optString("content_type", "video/mp4")
    }

    override fun jsonify(): JSONObject {
        val json = super.jsonify()
        json.put("flagged", formatBool(flagged))
        json.put("created_at", TimeHelper.formatISOTime(createdAt))
        json.put("id", id)
        json.put("name", name)
        json.put("url", url)
        json.put("content_type", contentType)
        return json
    }

}
