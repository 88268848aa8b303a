/*
 * Drives the doors tab for the current site by attaching a site doors section and refreshing door
 * data together with the site's lockdown status. Lockdown runs behind the midLockdown flag, a
 * disabled button and a spinner, then polls until the site reports the lockdown.
 */
package com.ralrevio.virtualkeypad.tabs.siteTabs

import android.content.Context

import com.ralrevio.virtualkeypad.awaitAll
import com.ralrevio.virtualkeypad.managers.DoorManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.spin
import com.ralrevio.virtualkeypad.managers.unspin
import com.ralrevio.virtualkeypad.sections.siteSections.SiteDoorsSection
import com.ralrevio.virtualkeypad.tabs.DoorsTab

import kotlinx.coroutines.delay

class SiteDoorsTab : DoorsTab() {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        section = SiteDoorsSection(activity)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override suspend fun refresh() {
        // Both the door refresh and the lockdown status check finish before DoorManager.promise is
        // cleared.
        awaitAll(
            suspend { DoorManager.refreshSite() },
            suspend { SiteManager.isInLockdown(LoginManager.currentUser?.accessibleId, SiteManager.currentSite) }
        )
        DoorManager.promise.clear()
    }

    override fun lockdown() {
        // A second tap while a lockdown is in flight returns at once.
        if (midLockdown) return
        midLockdown = true
        swipeLayout.spin()
        lockdownButton.isEnabled = false
        uiTryTo({
            DoorManager.siteLockdown(SiteManager.currentSite?.id)
            // The guard is released before refresh and load run.
            midLockdown = false
            refresh()
            load()
            // Poll the lockdown state until the site reports it as initiated
            for (attempt in 1..3) {
                // Any value other than false ends polling, including null; at most three checks
                // spaced 2.5 s apart.
                if (SiteManager.currentSite?.lockdownInitiated != false) break
                SiteManager.isInLockdown(LoginManager.currentUser?.accessibleId, SiteManager.currentSite)
                delay(2500)
            }
        }, {
            midLockdown = false
            lockdownButton.isEnabled = true
            swipeLayout.unspin()
        })
    }

    override val showLockdown: Boolean
        get() {
            // A null authority hides the button, as does a site with no public doors.
            return DoorManager.doors.any { it.isPublic } && SiteManager.currentAuthority?.canLockdown == true
        }

    override fun available(): Boolean { return true }

    companion object {
        fun available(): Boolean { return true }
    }
}
