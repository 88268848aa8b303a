/*
 * Returns the result of HikvisionDoorbellAPI.getMotionRegions for the given device and system ids.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

internal suspend fun getMotionSettings(
    deviceId: Int,
    systemId: Int
) = HikvisionDoorbellAPI.getMotionRegions(
    deviceId,
    systemId
)
