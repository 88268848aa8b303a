/*
 * Points the shared cameras tab at the current site's billing system and gives a site-scoped
 * availability check plus a fixed key.
 */
package com.ralrevio.virtualkeypad.tabs.siteTabs

import android.content.Context

import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.tabs.CamerasTab

class SiteCamerasTab: CamerasTab() {
    /**
     * Read once when the tab is constructed, so a later site switch does not update it.
     */
    override var system: ControlSystem? = SiteManager.currentSite?.billingSystem

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    companion object {
        fun available(): Boolean { return CamerasTab.available(SiteManager.currentSite?.billingSystem) }
        fun key(): String { return "Cameras" }
    }
}
