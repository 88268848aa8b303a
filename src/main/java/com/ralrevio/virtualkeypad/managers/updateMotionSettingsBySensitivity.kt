package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

/**
 * Overload: an Int sensitivity picks this form, a String map the other.
 */
suspend fun updateMotionSettings(
    deviceId: Int,
    systemId: Int,
    sensitivity: Int
): Boolean {
    return HikvisionDoorbellAPI.updateMotionRegions(
        deviceId,
        systemId,
        sensitivity
    )
}
