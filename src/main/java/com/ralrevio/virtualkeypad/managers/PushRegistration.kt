/*
 * Forwards the id, control system id and token to HikvisionDoorbellAPI.getPushRegistration and
 * returns its result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

internal suspend fun getPushRegistration(id: Int, controlSystemId: Int, token: String) =
    HikvisionDoorbellAPI.getPushRegistration(id, controlSystemId, token)
