package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

/**
 * System id comes before device id here, unlike the other helpers.
 */
suspend fun updateDevice(
    systemId: Int,
    id: Int,
    name: String,
    timeZone: String
): Boolean {
    return HikvisionDoorbellAPI.updateDevice(
        systemId,
        id,
        name,
        timeZone
    )
}
