package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikvisionPushRegistration

suspend fun updatePushRegistration(
    deviceId: Int,
    push: HikvisionPushRegistration,
    controlSystemId: Int
): Boolean {
    return HikvisionDoorbellAPI.updatePushRegistration(
        deviceId,
        push.id!!,
        controlSystemId,
        push.jsonify()
    )
}
