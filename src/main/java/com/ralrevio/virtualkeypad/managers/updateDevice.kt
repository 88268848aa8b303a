/*
 * Sends a device's new name and time zone for the given system to the doorbell API, returning the
 * pending call without awaiting it.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI
import kotlinx.coroutines.Deferred

suspend fun updateDevice(
    systemId: Int,
    id: Int,
    name: String,
    timeZone: String
): Deferred<APIResponse> {
    return HikvisionDoorbellAPI.updateDevice(
        systemId,
        id,
        name,
        timeZone
    )
}
