/*
 * Suspending entry point that triggers the zone information manager's refresh.
 */
package com.ralrevio.virtualkeypad.managers

internal suspend fun refreshZones() {
    ZoneInformationManager.refresh()
}
