/*
 * Defines the admin-only site tab that lists group profiles with search. Its refresh reloads site
 * profiles through ProfileManager. Attaching starts the edit-activity load and installs a
 * SiteProfileSection for the host activity. The tab menu either opens the profile editor or
 * switches the section into delete mode.
 */
package com.ralrevio.virtualkeypad.tabs.siteTabs

import android.content.Context
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.SiteProfileEditActivity
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.sections.siteSections.SiteProfileSection
import com.ralrevio.virtualkeypad.tabs.ProfilesTab

class SiteProfilesTab : ProfilesTab() {

	override val searchTextId = R.string.search_groups
	override val doSearch = true

	override fun name() = VirtualKeypadApplication.instance.getString(R.string.groups)

	/**
	 * Only the exact role string "admin" shows this tab; every other role, including different
	 * casing, hides it.
	 */
	override fun available() = UserManager.user.role == "admin"

	override suspend fun refresh() {
		awaitAll(
			{ ProfileManager.refreshSite() }
		)
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		uiTryTo { SiteProfileEditActivity.load() }
		section = SiteProfileSection(activity, true)
	}

	override fun setMenu() {
		controller.add(getString(R.string.add)) {
			uiTryTo { SiteProfileEditActivity.create(activity) }
		}
		controller.add(getString(R.string.delete)) {
			// Nothing is deleted here; the section is put into its DELETE action mode.
			setAction(Section.Action.DELETE)
		}
	}

}
