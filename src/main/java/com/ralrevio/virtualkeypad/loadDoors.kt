/*
 * Asks DoorManager to fetch doors; this function does not use the call's result.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.DoorManager

suspend fun loadDoors() {
    DoorManager.get()
}
