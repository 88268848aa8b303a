package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.ZoneInformationManager

/**
 * Passes the current site without a null check, so getSite may receive null.
 */
private suspend fun loadZoneInformation() {
    val currentSite = SiteManager.currentSite
    ZoneInformationManager.getSite(currentSite)
}
