/*
 * Sends a motion region map for a device to the doorbell API and returns the pending call; a
 * String third argument selects this overload.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI
import kotlinx.coroutines.Deferred

suspend fun updateMotionSettings(deviceId: Int, systemId: Int, map: String): Deferred<APIResponse> {
    return HikvisionDoorbellAPI.updateMotionRegions(
        deviceId,
        systemId,
        map
    )
}
