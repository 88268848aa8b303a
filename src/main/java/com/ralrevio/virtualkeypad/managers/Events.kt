/*
 * Passes device, system and start and end values straight to HikvisionDoorbellAPI.getEvents,
 * returning its result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

internal suspend fun getEvents(
    deviceId: Int,
    systemId: Int,
    start: Long,
    end: Long
) = HikvisionDoorbellAPI.getEvents(deviceId, systemId, start, end)
