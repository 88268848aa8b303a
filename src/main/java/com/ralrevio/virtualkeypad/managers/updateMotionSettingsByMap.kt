package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

/**
 * Overload: the map string goes unchanged to the same updateMotionRegions call.
 */
suspend fun updateMotionSettings(deviceId: Int, systemId: Int, map: String): Boolean {
    return HikvisionDoorbellAPI.updateMotionRegions(
        deviceId,
        systemId,
        map
    )
}
