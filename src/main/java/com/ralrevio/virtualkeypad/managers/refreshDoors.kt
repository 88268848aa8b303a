/*
 * Suspending entry point that triggers the door manager's refresh.
 */
package com.ralrevio.virtualkeypad.managers

internal suspend fun refreshDoors() {
    DoorManager.refresh()
}
