/*
 * A menu screen that offers only the Unikey credentials tab and the settings tab, and opens on
 * credentials. Client events are ignored, and the header always shows the mobile-credentials
 * string.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.models.Event
import com.ralrevio.virtualkeypad.tabs.SettingsTab
import com.ralrevio.virtualkeypad.tabs.Tab
import com.ralrevio.virtualkeypad.tabs.UnikeyCredentialsTab

class MobileOnlyActivity: MenuActivity() {
    override fun handleClientEvent(e: Event, v: View) {
    }

    override fun findTabs() = mutableMapOf<String, Tab>(Pair((UnikeyCredentialsTab.key()), UnikeyCredentialsTab())
        ,Pair((SettingsTab.key()), SettingsTab())
    )

    /**
     * getValue throws if the key is missing; findTabs always registers this key.
     */
    override fun getDefaultTab() = tabs.getValue(UnikeyCredentialsTab.key())

    override fun updateName() {
        nameView.text = getString(R.string.mobile_credentials)
    }
}
