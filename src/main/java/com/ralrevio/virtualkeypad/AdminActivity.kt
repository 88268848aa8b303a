/*
 * Admin-mode menu screen built on MenuActivity. It registers four tabs under each tab's key, opens
 * on an AdminUsersTab instance, and adds a log-out entry as a footer of the navigation drawer.
 * LoginManager.inAdministration is set to true in init() and back to false in onDestroy(). Back
 * press from a SchedulesTab, or from a UsersTab other than the default instance, returns to the
 * default tab instead of leaving.
 */
package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.ralrevio.virtualkeypad.logging.Logger
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.models.Event
import com.ralrevio.virtualkeypad.tabs.AdminSchedulesTab
import com.ralrevio.virtualkeypad.tabs.AdminUsersTab
import com.ralrevio.virtualkeypad.tabs.SchedulesTab
import com.ralrevio.virtualkeypad.tabs.Tab
import com.ralrevio.virtualkeypad.tabs.UsersTab

import org.jetbrains.anko.startActivity

import uk.co.chrisjenx.calligraphy.CalligraphyUtils

class AdminActivity : MenuActivity() {
    /**
     * Kept as one instance so findTabs(), init() and the identity check in onBackPressed() all
     * refer to the same object.
     */
    private val defaultTab: Tab = AdminUsersTab()

    override fun getDefaultTab(): Tab = defaultTab

    override fun updateName() {
        nameView.text = getString(R.string.admin)
    }

    /**
     * Client events are ignored on this screen.
     */
    override fun handleClientEvent(e: Event, v: View) {
    }

    override fun findTabs(): MutableMap<String, Tab> {
        val result = mutableMapOf<String, Tab>()
        result.put(AdminUsersTab.key(), defaultTab)
        result.put(AdminSchedulesTab.key(), AdminSchedulesTab())
        result.put(SchedulesTab.key(), SchedulesTab())
        result.put(UsersTab.key(), UsersTab())
        return result
    }

    override fun init() {
        // Set before super.init() so the flag is already true while the base setup runs.
        LoginManager.inAdministration = true
        Logger.log(Logger.Level.ANALYTICS, "Admin", "Visited")

        super.init()

        val logoutContainer = LayoutInflater.from(this).inflate(R.layout.list_item_nav, null, false)
        val icon = logoutContainer.findViewById<View>(R.id.icon) as TextView
        val text = logoutContainer.findViewById<View>(R.id.text) as TextView

        text.setText(R.string.log_out)
        icon.setText(R.string.dmpicon_settings)
        // The icon is a glyph string that only renders correctly with this icon font applied.
        CalligraphyUtils.applyFontToTextView(baseContext, icon, "dmpicons.ttf")
        icon.setPadding(5, 0, 20, 5)

        logoutContainer.setOnClickListener {
            LoginManager.logout()
            startActivity<Splash>()
            // finish() removes this screen from the back stack, so Back from Splash cannot return
            // to admin mode.
            finish()
        }
        drawerList.addFooterView(logoutContainer, null, true)

        setFragment(defaultTab)
    }

    override fun onDestroy() {
        super.onDestroy()
        LoginManager.inAdministration = false
    }

    override fun onBackPressed() {
        // The != check is by identity against defaultTab, so the default tab itself falls through
        // to super and leaves the screen.
        if (currentTab is SchedulesTab || (currentTab is UsersTab && currentTab != defaultTab))
            setFragment(defaultTab)
        else
            super.onBackPressed()
    }
}
