package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI
import org.json.JSONObject

/**
 * The patch is forwarded as given; the Boolean comes from the API.
 */
suspend fun updateMicSettings(deviceId: Int, systemId: Int, patchJson: JSONObject): Boolean {
    return HikvisionDoorbellAPI.updateMicSettings(deviceId, systemId, patchJson)
}
