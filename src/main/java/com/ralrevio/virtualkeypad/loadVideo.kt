/*
 * Fetches video for the current site's billing system id; throws if either the site or that id is
 * null.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.VideoManager

suspend fun loadVideo() {
    val currentSite = SiteManager.currentSite!!
    val billingSystemId = currentSite.billingSystemId

    VideoManager.get(billingSystemId!!)
}
