/*
 * Sends a motion sensitivity level through the same motion-region API call as the map overload; an
 * Int third argument selects this one.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI
import kotlinx.coroutines.Deferred

suspend fun updateMotionSettings(
    deviceId: Int,
    systemId: Int,
    sensitivity: Int
): Deferred<APIResponse> {
    return HikvisionDoorbellAPI.updateMotionRegions(
        deviceId,
        systemId,
        sensitivity
    )
}
