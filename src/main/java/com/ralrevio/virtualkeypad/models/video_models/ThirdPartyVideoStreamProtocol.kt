/*
 * Holds the auth token, token type and stream/playback URLs for a third-party video stream, read
 * from JSON after the parent protocol extracts its own fields.
 */
package com.ralrevio.virtualkeypad.models.video_models

import org.json.JSONException
import org.json.JSONObject

abstract class ThirdPartyVideoStreamProtocol : ThirdPartyVideoProtocol {
    var authToken: String = ""
    var playbackSubUrl: String = ""
    var playbackUrl: String = ""
    var streamUrl: String = ""
    var subStreamUrl: String = ""
    var tokenType: String = ""

    constructor(): super()

    @Throws(JSONException::class)
    constructor(o: JSONObject): super()  {
        extract(o)
    }

    @Throws(JSONException::class)
    override fun extract(o: JSONObject) {
        super.extract(o)
        // A missing key resets the field to the fallback rather than keeping an earlier value.
        authToken = o.optString("auth_token", "")
        playbackSubUrl = o.optString("playback_sub_url", "")
        playbackUrl = o.optString("playback_url", "")
        streamUrl = o.optString("stream_url", "")
        subStreamUrl = o.optString("sub_stream_url", "")
        tokenType = o.optString("token_type", "")
    }
}
