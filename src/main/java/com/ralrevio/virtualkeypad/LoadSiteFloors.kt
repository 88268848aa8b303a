/*
 * Suspend wrapper that returns OutputManager.getSiteFloors's result, unchanged, for coroutine
 * callers.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.OutputManager

suspend fun loadSiteFloors() = OutputManager.getSiteFloors()
