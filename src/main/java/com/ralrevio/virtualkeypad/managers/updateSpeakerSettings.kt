package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI
import org.json.JSONObject

/**
 * The patch is forwarded as given; the Boolean comes from the API.
 */
suspend fun updateSpeakerSettings(deviceId: Int, systemId: Int, patchJson: JSONObject): Boolean {
    return HikvisionDoorbellAPI.updateSpeakerSettings(deviceId, systemId, patchJson)
}
