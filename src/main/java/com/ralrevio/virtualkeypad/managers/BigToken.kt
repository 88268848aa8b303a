/*
 * Passes an id to HikvisionDoorbellAPI.getBigToken and returns its result.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

internal suspend fun getBigToken(id: Int) =
    HikvisionDoorbellAPI.getBigToken(id)
