/*
 * Lists user profiles in one ProfileSection, with Add, which opens the edit screen, and Delete
 * mode. The tab needs a connection, user code editing and a panel hardware family that supports
 * profiles.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import com.ralrevio.virtualkeypad.ProfileEditActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.sections.ProfileSection
import com.ralrevio.virtualkeypad.sections.Section

open class ProfilesTab : SectionTab() {
    override val doRefresh = true

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.profiles)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_profiles)

    /**
     * All three must hold; a null at any step of either chain makes the tab unavailable.
     */
    override fun available() = ControlSystemsManager.connected &&
            ControlSystemsManager.currentSystem?.servicesManager?.userCodeEditEnabled == true &&
            ControlSystemsManager.currentSystem?.panel?.hardwareFamily?.supportsProfile == true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        section = ProfileSection(activity, true)
    }

    override fun setMenu() {
        controller.add(getString(R.string.add)) { uiTryTo { ProfileEditActivity.create(activity) } }
        // Delete switches the section into delete mode; nothing is removed until an item is
        // picked.
        controller.add(getString(R.string.delete)) { setAction(Section.Action.DELETE) }
    }

    override suspend fun refresh() {
        ProfileManager.refresh()
    }

    companion object {
        fun key(): String = "Profiles"
    }
}
