package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI
import kotlinx.coroutines.Deferred
import org.json.JSONObject

/**
 * The patch is forwarded as given; the pending API call is returned.
 */
suspend fun updateMicSettings(deviceId: Int, systemId: Int, patchJson: JSONObject): Deferred<APIResponse> {
    return HikvisionDoorbellAPI.updateMicSettings(deviceId, systemId, patchJson)
}
