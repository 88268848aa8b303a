/*
 * Reuses the doorbell section for the current site, taking that site's billing system when the
 * section is built, or null when no site is set.
 */
package com.ralrevio.virtualkeypad.sections.siteSections

import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.sections.HikDoorbellSection

class SiteHikDoorbellSection(hostActivity: MenuActivity, showAll: Boolean) : HikDoorbellSection(hostActivity, showAll) {
    override val system: ControlSystem? = SiteManager.currentSite?.billingSystem
}
