/*
 * Fetches systems for the current site; throws if no site is set.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.SiteManager

suspend fun loadSystems() {
    val currentSite = SiteManager.currentSite!!
    SiteManager.getSystems(currentSite)
}
