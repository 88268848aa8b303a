/*
 * Runs the site-level screen. It supplies the site tab set, re-checks lockdown status on resume
 * and shows the current site name. Its companion decides, for each client event row view, whether
 * to show an "add card" action button. For an invalid-code event whose entered code has a length
 * the panel accepts, that button opens a new user credential prefilled with the code.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import android.widget.TextView

import com.ralrevio.virtualkeypad.fragments.SiteFragments.SiteUserEditController
import com.ralrevio.virtualkeypad.managers.EventManager
import com.ralrevio.virtualkeypad.managers.LoginManager
import com.ralrevio.virtualkeypad.managers.SiteManager
import com.ralrevio.virtualkeypad.managers.UserCodesManager
import com.ralrevio.virtualkeypad.models.Event
import com.ralrevio.virtualkeypad.models.siteModels.SiteCredential
import com.ralrevio.virtualkeypad.models.siteModels.SiteEvent
import com.ralrevio.virtualkeypad.tabs.DoorsTab
import com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab
import com.ralrevio.virtualkeypad.tabs.ProfilesTab
import com.ralrevio.virtualkeypad.tabs.RingDoorbellTab
import com.ralrevio.virtualkeypad.tabs.SettingsTab
import com.ralrevio.virtualkeypad.tabs.Tab
import com.ralrevio.virtualkeypad.tabs.UnikeyCredentialsTab
import com.ralrevio.virtualkeypad.tabs.UsersTab
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteActionsTab
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteCamerasTab
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteDoorsTab
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteHikvisionDoorbellTab
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteHistoryTab
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteLandingTab
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteProfilesTab
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteSettingsTab
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteUnikeyCredentialsTab
import com.ralrevio.virtualkeypad.tabs.siteTabs.SiteUsersTab

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.textResource

class SiteActivity : MenuActivity() {

    companion object {
        const val LOCKDOWN_BANNER_KEY = "com.ralrevio.virtualkeypad:LockdownBanner"
        /**
         * Only INVALID_CODE events get a button, and only while the site users tab is available.
         * Every other case hides the button right away.
         */
        fun handleClientEvent(event: Event, v: View) {
            if (event.subcategory == Event.SubCategory.INVALID_CODE && SiteUsersTab.available()) {
                GlobalScope.launch(Dispatchers.Main) {
                    try {
                        val siteEvent = event as SiteEvent
                        // The lookup runs inside a coroutine on the main dispatcher, so it
                        // finishes after this function has already returned.
                        val displayableEvent = EventManager.doShowClientEvent(SiteManager.currentSite, event.eventId)
                        // Once the lookup returns, the view is changed only if its view_key tag
                        // still holds this event's id. If the tag now holds another id, the view
                        // is left as it is.
                        if (v.getTag(R.id.view_key).toString() == event.eventId.toString()) {
                            val actionButton = v.findViewById<TextView>(R.id.action_button)
                            if (displayableEvent) {
                                // The entered code is the run of digits just before the trailing dots
                                val matches = """\d+(?=\.+${'$'})""".toRegex().find(event.message)
                                // If the message has no digits before trailing dots, the button is
                                // hidden.
                                val enteredCode = matches?.value ?: run { actionButton.setVisibility(View.GONE); return@launch }
                                // The panel id is used as an index into the current site's systems
                                // list. The allowed lengths come from that system. For example, if
                                // the message ends "1234..." the code is "1234", so the button
                                // shows only if the lengths include 4.
                                val codeLengths = UserCodesManager.codeLength(SiteManager.currentSite?.systems?.get(event.panelId.toInt()))
                                if (!codeLengths.contains(enteredCode.length)) { actionButton.setVisibility(View.GONE); return@launch }
                                actionButton.textResource = R.string.add_card
                                actionButton.setVisibility(View.VISIBLE)
                                // The listener captures enteredCode and the event, so a later tap
                                // still uses the values from this binding.
                                actionButton.setOnClickListener {
                                    MainScope().launch(Dispatchers.Main) {
                                        try {
                                            // The new credential is marked as coming from an
                                            // invalid attempt and carries the event id and the
                                            // entered code. It is then handed to the user overview
                                            // screen.
                                            val siteCredential = SiteUserEditController.createCode()
                                            siteCredential.isFromInvalid = true
                                            siteCredential.invalidEventId = event.eventId
                                            siteCredential.securityCode = enteredCode
                                            SiteUserOverviewActivity.create(v.context, siteCredential)
                                        } catch (e: Exception) {}
                                    }
                                }
                            } else {
                                // When the event is not to be displayed, the button stays hidden.
                                actionButton.setVisibility(View.GONE)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            } else {
                // This hides the button for all events that are not invalid-code ones, and when
                // the users tab is unavailable.
                val actionButton = v.findViewById<View>(R.id.action_button)
                actionButton.setVisibility(View.GONE)
            }
        }
    }

    override fun handleClientEvent(event: Event, v: View) {
        Companion.handleClientEvent(event, v)
    }

    /**
     * Each time the activity resumes, lockdown status is queried again for the current user's
     * accessible id and the current site. Failures are dropped.
     */
    override fun onResume() {
        super.onResume()
        uiTryTo {
            try {
                SiteManager.isInLockdown(LoginManager.currentUser?.accessibleId, SiteManager.currentSite)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Most keys come from the shared tab classes but map to their site-specific versions.
     * RingDoorbellTab is the one tab used unchanged. mutableMapOf keeps insertion order, so
     * SiteLandingTab is the first entry.
     */
    override fun findTabs(): MutableMap<String, Tab> {
        val map: MutableMap<String, Tab> = mutableMapOf()
        map[SiteLandingTab.key()] = SiteLandingTab()
        map[SiteHistoryTab.key()] = SiteHistoryTab()
        map[DoorsTab.key()] = SiteDoorsTab()
        map[UsersTab.key()] = SiteUsersTab()
        map[UnikeyCredentialsTab.key()] = SiteUnikeyCredentialsTab()
        map[ProfilesTab.key()] = SiteProfilesTab()

        map[SiteCamerasTab.key()] = SiteCamerasTab()
        map[HikvisionDoorbellTab.key()] = SiteHikvisionDoorbellTab()
        map[RingDoorbellTab.key()] = RingDoorbellTab()
        map[SiteActionsTab.key()] = SiteActionsTab()
        map[SettingsTab.key()] = SiteSettingsTab()
        return map
    }

    override fun getDefaultTab(): Tab {
        // Returns the first entry of tabs in iteration order. This throws if tabs is empty.
        return tabs.values.first()
    }

    override fun updateName() {
        // Shows SiteManager's site name in the header.
        nameView.text = SiteManager.siteName
    }
}
