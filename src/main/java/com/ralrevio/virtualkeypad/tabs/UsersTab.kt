/*
 * Lists users in a UserSection, with refresh and search turned on. The menu adds users through
 * UserOverviewActivity and deletes them through the section's delete mode. When stored codes can
 * be shown for the current system, it also offers show through DETAILS mode. refresh only clears
 * the cached user codes and the persons promise; it fetches nothing itself.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.UserOverviewActivity
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.sections.UserSection

open class UsersTab : SectionTab() {
    override val doRefresh = true
    override val doSearch = true

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.users)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_user)
    /**
     * Qualified with Companion so that it calls the companion's function rather than itself.
     */
    override fun available() = Companion.available()

    /** Whether stored codes may be shown for the current system. */
    open fun supportsShow() = UserCodesManager.supportsShowCodes(ControlSystemsManager.currentSystem)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        section = UserSection(activity, true)
    }

    override fun setMenu() {
        controller.add(getString(R.string.add)) { UserOverviewActivity.create(activity) }
        controller.add(getString(R.string.delete)) { setAction(Section.Action.DELETE) }
        // The show entry is decided once, when the menu is built, from supportsShow.
        if (supportsShow()) controller.add(getString(R.string.show)) { setAction(Section.Action.DETAILS) }
    }

    override suspend fun refresh() {
        // Both caches are cleared; nothing is loaded in this method.
        UserCodesManager.clear()
        PersonsManager.promise.clear()
    }

    companion object {
        fun key(): String = "Users"

        /** In administration (AdminActivity) the tab serves whichever system is picked there. */
        fun available(): Boolean = LoginManager.inAdministration || ControlSystemsManager.connected &&
                ControlSystemsManager.currentSystem?.servicesManager?.userCodeEditEnabled == true
    }
}
