package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.tabs.CamerasTab
import com.ralrevio.virtualkeypad.tabs.SettingsTab
import com.ralrevio.virtualkeypad.tabs.Tab

import java.util.LinkedHashMap

class VideoOnlyActivity : MenuActivity() {
    override val defaultTab: Tab = CamerasTab()

    override fun findTabs(): Map<String, Tab> {
        // LinkedHashMap keeps insertion order, so cameras come before settings, reusing the
        // defaultTab instance.
        val tabs = LinkedHashMap<String, Tab>()
        tabs.put(CamerasTab.key(), defaultTab)
        tabs.put(SettingsTab.key(), SettingsTab())
        return tabs
    }
}
