package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.DoorManager

/**
 * Private top-level function, so it is callable only from this file.
 */
private suspend fun loadDoors() {
    DoorManager.get()
}
