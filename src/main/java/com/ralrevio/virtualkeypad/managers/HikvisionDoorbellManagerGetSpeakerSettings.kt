/*
 * Forwards a speaker-settings request for one device and system to HikvisionDoorbellAPI.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

suspend fun getSpeakerSettings(deviceId: Int, systemId: Int) = HikvisionDoorbellAPI.getSpeakerSettings(deviceId, systemId)
