package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

/**
 * Returns the API's Boolean for turning the chime on or off.
 */
suspend fun updateChimeSetting(deviceId: Int, systemId: Int, chimeEnabled: Boolean): Boolean {
    return HikvisionDoorbellAPI.setChimeEnabled(
        deviceId,
        systemId,
        chimeEnabled
    )
}
