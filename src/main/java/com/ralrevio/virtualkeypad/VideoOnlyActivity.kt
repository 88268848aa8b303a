/*
 * Menu screen limited to a cameras tab, which is the default, and a settings tab, with the panel
 * name shown as its title.
 */
package com.ralrevio.virtualkeypad

import android.view.View

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.models.Event
import com.ralrevio.virtualkeypad.tabs.CamerasTab
import com.ralrevio.virtualkeypad.tabs.SettingsTab
import com.ralrevio.virtualkeypad.tabs.Tab

import java.util.LinkedHashMap

class VideoOnlyActivity : MenuActivity() {
    private val defaultTab: Tab = CamerasTab()

    override fun getDefaultTab(): Tab = defaultTab

    override fun findTabs(): MutableMap<String, Tab> {
        // LinkedHashMap keeps insertion order, so cameras comes before settings, and the default
        // tab is the same instance stored in the map.
        val tabs = LinkedHashMap<String, Tab>()
        tabs.put(CamerasTab.key(), defaultTab)
        tabs.put(SettingsTab.key(), SettingsTab())
        return tabs
    }

    override fun updateName() {
        nameView.text = ControlSystemsManager.panelName
    }

    override fun handleClientEvent(event: Event, v: View): Unit {
        // client events are not handled here
    }
}
