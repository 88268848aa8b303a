/*
 * Fetches all event notification details for the current site's system keys, or for null without a
 * site or systems.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.EventNotificationDetailsManager
import com.ralrevio.virtualkeypad.managers.SiteManager

suspend fun loadEventNotificationDetails() {
    EventNotificationDetailsManager.getAll(
        SiteManager.currentSite?.systems?.keys)
}
