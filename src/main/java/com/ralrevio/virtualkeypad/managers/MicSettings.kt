/*
 * Delegates to HikvisionDoorbellAPI.getMicSettings with the device and system ids and returns what
 * it yields.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

internal suspend fun getMicSettings(deviceId: Int, systemId: Int) =
    HikvisionDoorbellAPI.getMicSettings(
        deviceId,
        systemId
    )
