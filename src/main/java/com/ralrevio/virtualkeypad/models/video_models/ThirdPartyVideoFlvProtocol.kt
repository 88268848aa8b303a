/*
 * Marks an FLV stream; both constructors pass straight to the stream protocol parent.
 */
package com.ralrevio.virtualkeypad.models.video_models

import org.json.JSONObject

class ThirdPartyVideoFlvProtocol : ThirdPartyVideoStreamProtocol {
    constructor() : super()
    constructor(`object`: JSONObject) : super(`object`)
}
