/*
 * Two zone information loaders: one passes the current site, which may be null, and one takes no
 * arguments.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.ZoneInformationManager

suspend fun loadSiteZoneInformation() {
    val currentSite = SiteManager.currentSite
    ZoneInformationManager.getSite(currentSite)
}

suspend fun loadZoneInformation() {
    ZoneInformationManager.get()
}
