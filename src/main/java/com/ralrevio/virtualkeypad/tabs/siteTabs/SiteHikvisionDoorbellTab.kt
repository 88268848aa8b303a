/*
 * Points the shared Hikvision doorbell tab at the current site's billing system, asks
 * HikvisionDoorbellManager whether it is available, and installs a site doorbell section on
 * attach.
 */
package com.ralrevio.virtualkeypad.tabs.siteTabs

import android.content.Context

import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.sections.siteSections.SiteHikDoorbellSection
import com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab

class SiteHikvisionDoorbellTab: HikvisionDoorbellTab() {
    /**
     * Read once at construction and not updated if the current site changes.
     */
    override var system: ControlSystem? = SiteManager.currentSite?.billingSystem

    companion object {
        fun available(): Boolean { return HikvisionDoorbellManager.available(SiteManager.currentSite?.billingSystem) }
    }

    /**
     * Delegates to the companion so both checks agree.
     */
    override fun available(): Boolean { return Companion.available() }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        section = SiteHikDoorbellSection(activity, true)
    }
}
