/*
 * Suspends while HikvisionDoorbellAPI.getDevices looks up devices for a control system and token.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

internal suspend fun getDevices(controlSystemId: Int, token: String) =
    HikvisionDoorbellAPI.getDevices(controlSystemId, token)
