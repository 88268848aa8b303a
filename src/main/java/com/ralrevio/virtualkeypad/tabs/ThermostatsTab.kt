/*
 * Lists thermostats in a ThermostatSection. The tab shows only while connected and
 * ThermostatManager reports thermostats available. Rename is offered only where node editing is
 * enabled, and refresh reloads the Z-Wave devices.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.ThermostatManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.sections.Section
import com.ralrevio.virtualkeypad.sections.ThermostatSection

class ThermostatsTab : SectionTab() {
    override val doRefresh = true

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.thermostats)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_temperature)
    /**
     * Companion.available() names the companion's function; an unqualified available() here would
     * resolve to this override and call itself.
     */
    override fun available() = ControlSystemsManager.connected && Companion.available()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        section = ThermostatSection(activity, true)
    }

    override fun setMenu() {
        // Rename appears only when the system's services have zwaveNodeEditEnabled exactly true;
        // reorder is always added.
        if (ControlSystemsManager.currentSystem?.servicesManager?.zwaveNodeEditEnabled == true) {
            controller.add(getString(R.string.rename)) { setAction(Section.Action.EDIT) }
        }
        addReorder()
    }

    override suspend fun refresh() {
        ZWaveDeviceManager.refresh()
    }

    companion object {
        fun key(): String = "Thermostats"

        fun available(): Boolean = ThermostatManager.available()
    }
}
