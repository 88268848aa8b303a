/*
 * Builds the admin-only tab for managing the current site's users on top of the UsersTab base.
 * When the fragment attaches, the tab installs a SiteUserSection and adds menu entries for
 * creating and deleting users. Refresh hands awaitAll separate blocks that clear person, photo,
 * credential and user data and reload site persons, users and the site profile.
 */
package com.ralrevio.virtualkeypad.tabs.siteTabs

import android.content.Context

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.managers.CredentialsManager
import com.ralrevio.virtualkeypad.managers.PersonsManager
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.sections.siteSections.SiteUserSection
import com.ralrevio.virtualkeypad.tabs.UsersTab
import com.ralrevio.virtualkeypad.SiteUserOverviewActivity

class SiteUsersTab : UsersTab() {
    companion object {
        // Only admins may manage site users
        fun available() = UserManager.user.role == "admin"
    }

    /**
     * The instance check delegates to the companion, so the same admin rule can be checked without
     * creating a tab.
     */
    override fun available() = Companion.available()

    /**
     * Whether codes can be shown depends on the current site's billing system, and null is passed
     * when no site is selected.
     */
    override fun supportsShow() = UserCodesManager.supportsShowCodes(SiteManager.currentSite?.billingSystem)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The section is built here because the activity is attached by this point.
        section = SiteUserSection(activity, true)
    }

    override fun setMenu() {
        controller.add(getString(R.string.add)) { uiTryTo { SiteUserOverviewActivity.create(activity) } }
        // Delete removes nothing directly; it switches the section into DELETE action mode.
        controller.add(getString(R.string.delete)) { setAction(Section.Action.DELETE) }
    }

    override suspend fun refresh() {
        awaitAll(
            { PersonsManager.promise.clear() },
            { PersonsManager.photos.clear() },
            { PersonsManager.getSitePersons() },
            { CredentialsManager.promise.clear() },
            {
                // The user cache is cleared before getUsers in the same block, so this order is
                // fixed while the other blocks have no stated order.
                UserManager.usersPromise.clear()
                UserManager.getUsers()
            },
            { ProfileManager.refreshSite() }
        )
    }
}
