/*
 * Suspend wrapper that returns DoorManager.getSiteDoors's result, unchanged, for coroutine
 * callers.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.DoorManager

suspend fun loadSiteDoors() = DoorManager.getSiteDoors()
