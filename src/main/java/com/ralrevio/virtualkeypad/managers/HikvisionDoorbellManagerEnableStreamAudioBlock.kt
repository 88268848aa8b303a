/*
 * Suspending pass-through that enables stream audio for a device through HikvisionDoorbellAPI.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

suspend fun enableStreamAudioBlock(deviceId: Int, systemId: Int) =
    HikvisionDoorbellAPI.enableStreamAudio(deviceId, systemId)
