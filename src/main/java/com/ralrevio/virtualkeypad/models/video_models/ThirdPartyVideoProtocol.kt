/*
 * Base for video protocol models. extract first turns the "protocol" string into the Protocol enum
 * and then hands the object to Model's extraction. getProtocol lives in the companion object, so
 * it works on raw JSON without an instance.
 */
package com.ralrevio.virtualkeypad.models.video_models

import com.ralrevio.virtualkeypad.models.Model
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

abstract class ThirdPartyVideoProtocol : Model() {
    var protocol: Protocol = Protocol.UNSUPPORTED
        get() = field

    enum class Protocol {
        RTSP,
        SIP,
        MP4,
        FLV,
        UNSUPPORTED,
        HLS,
        MEDIA
    }

    companion object {
        fun getProtocol(`object`: JSONObject): Protocol {
            return try {
                val protocolString = `object`.getString("protocol")
                // Uppercased with Locale.ROOT, so "rtsp" gives RTSP; a missing key or an unknown
                // name gives UNSUPPORTED.
                Protocol.valueOf(protocolString.toUpperCase(Locale.ROOT))
            } catch (e: Exception) {
                Protocol.UNSUPPORTED
            }
        }
    }

    @Throws(JSONException::class)
    override fun extract(`object`: JSONObject) {
        protocol = getProtocol(`object`)
        super.extract(`object`)
    }
}
