package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI
import kotlinx.coroutines.Deferred

/**
 * Returns the pending API call that turns the chime on or off.
 */
suspend fun updateChimeSetting(deviceId: Int, systemId: Int, chimeEnabled: Boolean): Deferred<APIResponse> {
    return HikvisionDoorbellAPI.setChimeEnabled(
        deviceId,
        systemId,
        chimeEnabled
    )
}
