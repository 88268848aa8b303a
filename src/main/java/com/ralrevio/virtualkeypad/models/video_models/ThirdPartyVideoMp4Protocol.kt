/*
 * Marks an MP4 stream; both constructors pass straight to the stream protocol parent.
 */
package com.ralrevio.virtualkeypad.models.video_models

import org.json.JSONObject

class ThirdPartyVideoMp4Protocol : ThirdPartyVideoStreamProtocol {
    constructor() : super()
    constructor(`object`: JSONObject) : super(`object`)
}
