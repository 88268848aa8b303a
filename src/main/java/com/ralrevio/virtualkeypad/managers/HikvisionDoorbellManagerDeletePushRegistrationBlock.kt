/*
 * Suspending pass-through that removes one push registration of a device via
 * HikvisionDoorbellAPI.deletePushRegistration, forwarding every argument.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

suspend fun deletePushRegistrationBlock(deviceId: Int, controlSystemId: Int, pushId: Int, token: String) =
    HikvisionDoorbellAPI.deletePushRegistration(deviceId, controlSystemId, pushId, token)
