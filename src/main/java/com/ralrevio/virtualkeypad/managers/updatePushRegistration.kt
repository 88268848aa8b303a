/*
 * Sends a push registration, serialized by its own jsonify, for a device under a control system,
 * returning the pending API call.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.APIResponse
import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI
import kotlinx.coroutines.Deferred
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikvisionPushRegistration

suspend fun updatePushRegistration(
    deviceId: Int,
    push: HikvisionPushRegistration,
    controlSystemId: Int
): Deferred<APIResponse> {
    // Throws NullPointerException if the registration has no id yet.
    return HikvisionDoorbellAPI.updatePushRegistration(
        deviceId,
        push.id!!,
        controlSystemId,
        push.jsonify()
    )
}
