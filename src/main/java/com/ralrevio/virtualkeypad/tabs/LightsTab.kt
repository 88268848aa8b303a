/*
 * Lists lights and appliances in one LightSection. Rename mode is offered when the system allows
 * Z-Wave node editing, and reordering always. Refresh reloads through ZWaveDeviceManager.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ApplianceManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.LightManager
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.sections.LightSection
import com.ralrevio.virtualkeypad.sections.Section

class LightsTab : SectionTab() {
    override val doRefresh = true

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.lights)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_light)
    /**
     * Called through Companion explicitly so it reaches the no-argument companion function and not
     * this override.
     */
    override fun available() = ControlSystemsManager.connected && Companion.available()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The tab is passed so the section can hold off refreshes while a dimmer is dragged.
        section = LightSection(activity, true, this)
    }

    override fun setMenu() {
        // A null system or services manager hides Rename.
        if (ControlSystemsManager.currentSystem?.servicesManager?.zwaveNodeEditEnabled == true) {
            controller.add(getString(R.string.rename)) { setAction(Section.Action.EDIT) }
        }
        addReorder()
    }

    override suspend fun refresh() {
        // Only ZWaveDeviceManager is refreshed here; LightManager and ApplianceManager are not
        // called.
        ZWaveDeviceManager.refresh()
    }

    companion object {
        fun key(): String = "Lights"

        fun available(): Boolean = LightManager.available() || ApplianceManager.available()
    }
}
