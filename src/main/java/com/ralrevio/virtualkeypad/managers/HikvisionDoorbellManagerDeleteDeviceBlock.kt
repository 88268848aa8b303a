/*
 * Suspending pass-through that deletes a doorbell device through
 * HikvisionDoorbellAPI.deleteDevice.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

suspend fun deleteDeviceBlock(deviceId: Int, controlSystemId: Int) = HikvisionDoorbellAPI.deleteDevice(deviceId, controlSystemId)
