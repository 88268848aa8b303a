/*
 * Suspending pass-through that adds a doorbell device via HikvisionDoorbellAPI.addDevice and
 * returns its result unchanged.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

suspend fun addDeviceBlock(systemId: Int, serial: String, verCode: String, name: String, timeZone: String, model: String) =
    HikvisionDoorbellAPI.addDevice(systemId, serial, verCode, name, timeZone, model)
