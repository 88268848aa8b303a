/*
 * MainActivity is the keypad's main screen. It builds the ordered set of tabs, picks which tab
 * opens first, and ties the current control system's connection to the activity's lifetime. A
 * listener registered at construction disconnects the previous system whenever the current one
 * changes, and onDestroy removes that listener and disconnects if still connected. init stores an
 * optional preset tab key from the launching intent before running the base setup. Without a
 * current system it switches to Splash. Every tab shown through setFragment also updates the
 * monitoring status view.
 */
package com.ralrevio.virtualkeypad

import android.view.View

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.ModemUpgradeManager
import com.ralrevio.virtualkeypad.managers.OnDemandManager
import com.ralrevio.virtualkeypad.managers.SharedVideoManager
import com.ralrevio.virtualkeypad.models.ControlSystem
import com.ralrevio.virtualkeypad.models.ControlSystemPanel
import com.ralrevio.virtualkeypad.models.Event
import com.ralrevio.virtualkeypad.tabs.ActionsTab
import com.ralrevio.virtualkeypad.tabs.ArmingTab
import com.ralrevio.virtualkeypad.tabs.CamerasTab
import com.ralrevio.virtualkeypad.tabs.DoorsTab
import com.ralrevio.virtualkeypad.tabs.FavoritesTab
import com.ralrevio.virtualkeypad.tabs.GeofenceTab
import com.ralrevio.virtualkeypad.tabs.HikvisionDoorbellTab
import com.ralrevio.virtualkeypad.tabs.HistoryTab
import com.ralrevio.virtualkeypad.tabs.LightsTab
import com.ralrevio.virtualkeypad.tabs.OnDemandTab
import com.ralrevio.virtualkeypad.tabs.OutputsTab
import com.ralrevio.virtualkeypad.tabs.PanicTab
import com.ralrevio.virtualkeypad.tabs.ProfilesTab
import com.ralrevio.virtualkeypad.tabs.ReferTab
import com.ralrevio.virtualkeypad.tabs.RingDoorbellTab
import com.ralrevio.virtualkeypad.tabs.RoomsTab
import com.ralrevio.virtualkeypad.tabs.SchedulesTab
import com.ralrevio.virtualkeypad.tabs.SettingsTab
import com.ralrevio.virtualkeypad.tabs.Tab
import com.ralrevio.virtualkeypad.tabs.ThermostatsTab
import com.ralrevio.virtualkeypad.tabs.TrafficTab
import com.ralrevio.virtualkeypad.tabs.UnikeyCredentialsTab
import com.ralrevio.virtualkeypad.tabs.UserCodeTab
import com.ralrevio.virtualkeypad.tabs.UsersTab

class MainActivity : MenuActivity() {
    // Whenever the current system changes, the previous one is disconnected; the new system is
    // not used here, and old may be null. onDestroy removes it again.
    private val disconnectOnChange = { old: ControlSystem?, _: ControlSystem? -> disconnect(old) }

    init {
        // The listener is registered at construction, so it is already active before init runs.
        ControlSystemsManager.onChange(disconnectOnChange)
    }

    override fun findTabs(): MutableMap<String, Tab> {
        // LinkedHashMap keeps insertion order, so the tabs follow the order of the lines below. A
        // repeated key would replace the earlier tab but keep its original position.
        val result: MutableMap<String, Tab> = LinkedHashMap()

        result[OnDemandTab.key()] = OnDemandTab()
        result[UserCodeTab.key()] = UserCodeTab()
        result[ArmingTab.key()] = ArmingTab()
        result[PanicTab.key()] = PanicTab()
        result[CamerasTab.key()] = CamerasTab()
        result[RingDoorbellTab.key()] = RingDoorbellTab()
        result[HikvisionDoorbellTab.key()] = HikvisionDoorbellTab()
        result[HistoryTab.key()] = HistoryTab()
        result[FavoritesTab.key()] = FavoritesTab()
        result[DoorsTab.key()] = DoorsTab()
        result[ThermostatsTab.key()] = ThermostatsTab()
        result[LightsTab.key()] = LightsTab()
        result[UsersTab.key()] = UsersTab()
        result[UnikeyCredentialsTab.key()] = UnikeyCredentialsTab()
        result[SchedulesTab.key()] = SchedulesTab()
        result[OutputsTab.key()] = OutputsTab()
        result[GeofenceTab.key()] = GeofenceTab()
        result[ProfilesTab.key()] = ProfilesTab()
        result[RoomsTab.key()] = RoomsTab()
        result[ActionsTab.key()] = ActionsTab()
        result[TrafficTab.key()] = TrafficTab()
        result[SettingsTab.key()] = SettingsTab()
        result[ReferTab.key()] = ReferTab()

        return result
    }

    override fun init() {
        // getString can still yield null even when the key is present, which leaves presetTabKey
        // null and the normal default choice in effect.
        if (this.intent?.extras?.containsKey(PRESET_TAB_KEY) == true) {
            presetTabKey = this.intent?.extras?.getString(PRESET_TAB_KEY)
        }
        super.init()
        // show login screen if no connection info is available
        if (ControlSystemsManager.currentSystem == null) {
            switchTo(Splash::class.java)
        } else {
            // Only ModemUpgradeManager.modemBanner runs here, and its exceptions are caught inside
            // the block.
            uiTryTo {
                try {
                    ModemUpgradeManager.modemBanner()
                } catch (e: Exception) {
                    // a failed modem banner check is ignored
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removal only works because the same lambda instance that was registered is passed; a
        // freshly written lambda would not match.
        ControlSystemsManager.listeners.remove(disconnectOnChange)

        // close the connection when exiting
        if (ControlSystemsManager.connected == true) {
            uiTryTo { disconnect() }
        }
    }

    override fun getDefaultTab(): Tab {
        // The doorbell push flag is consumed once: it is reset, so later calls fall through to the
        // other cases. presetTabKey is not cleared in this branch and stays set for the next call.
        if (SharedVideoManager.launchedFromDoorbellPush && ControlSystemsManager.currentSystem?.servicesManager?.ringDoorbellEnabled == true) {
            SharedVideoManager.launchedFromDoorbellPush = false
            return RingDoorbellTab()
        } else if (presetTabKey != null) {
            // getValue throws NoSuchElementException if the preset key names no tab. The key is
            // only cleared after the lookup succeeds.
            val t = this.tabs.getValue(presetTabKey!!)
            presetTabKey = null
            return t
        } else {
            if (ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.VIDEO_ONLY) {
                // The tabs are refreshed before the choice. first throws if every remaining tab is
                // an OnDemandTab.
                this.refreshTabs()
                return this.tabs.values.first { t -> t.javaClass != OnDemandTab::class.java }
            }

            // skip the authentication if the system is already connected or doesn't support it
            return if (ControlSystemsManager.connected == true ||
                ControlSystemsManager.currentSystem?.panel?.hardwareFamily?.supportsAuthentication == false) {
                // For example, a connected system opens on ArmingTab. An unconnected system whose
                // hardware family is unknown gets null for supportsAuthentication, which is not
                // false, so it lands on UserCodeTab.
                this.tabs.getValue(ArmingTab.key())
            } else {
                this.tabs.getValue(UserCodeTab.key())
            }
        }
    }

    override fun setFragment(tab: Tab) {
        super.setFragment(tab)
        // The monitoring status is updated after the base class has switched the fragment, so it
        // always matches the tab just shown.
        this.showMonitoringStatus(tab)
    }

    protected fun showMonitoringStatus(tab: Tab) {
        // only show the monitoring status if:
        //  - the tab should be visible when the panel is monitored
        //  - and the panel is monitored
        this.monitoringStatus.visibility = if (tab.showMonitoring() && OnDemandManager.currentlyMonitored()) View.VISIBLE else View.GONE
    }

    override fun updateName() {
        // The name comes from ControlSystemsManager and not from the activity's own state.
        nameView.text = ControlSystemsManager.panelName
    }

    override fun handleClientEvent(event: Event, v: View): Unit {
        // client events are not handled here
    }
}
