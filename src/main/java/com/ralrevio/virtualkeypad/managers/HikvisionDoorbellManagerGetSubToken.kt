/*
 * Passes the id to HikvisionDoorbellAPI.getSubToken and returns its result unchanged.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.api.HikvisionDoorbellAPI

suspend fun getSubToken(id: Int) = HikvisionDoorbellAPI.getSubToken(id)
