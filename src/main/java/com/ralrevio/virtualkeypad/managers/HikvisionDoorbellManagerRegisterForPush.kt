/*
 * Serializes the push registration with jsonify and sends it, with the device and control-system
 * ids, to HikvisionDoorbellAPI.registerForPush.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI
import com.ralrevio.virtualkeypad.models.HikvisionDoorbell.HikvisionPushRegistration

suspend fun registerForPush(deviceId: Int, controlSystemId: Int, push: HikvisionPushRegistration) = HikvisionDoorbellAPI.registerForPush(deviceId, controlSystemId, push.jsonify())
