package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.ZoneInformationManager

/**
 * The fetched result is not returned; callers only await completion.
 */
suspend fun loadZoneInformation() {
    ZoneInformationManager.get()
}
