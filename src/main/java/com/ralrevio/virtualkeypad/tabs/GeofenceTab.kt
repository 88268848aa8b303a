/*
 * Lists geofences in one GeofenceSection, with Add, which opens the edit screen, and Delete mode.
 * The tab shows only for a connected system whose services enable geofencing.
 */
package com.ralrevio.virtualkeypad.tabs

import android.content.Context
import com.ralrevio.virtualkeypad.GeofenceEditActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.GeofencesManager
import com.ralrevio.virtualkeypad.sections.GeofenceSection
import com.ralrevio.virtualkeypad.sections.Section

class GeofenceTab : SectionTab() {
    override val doRefresh = true

    override fun name(): String = VirtualKeypadApplication.instance.getString(R.string.geofences)
    override fun icon(): String = VirtualKeypadApplication.instance.getString(R.string.dmpicon_geofence)

    /**
     * A null current system or services manager makes the tab unavailable.
     */
    override fun available() = ControlSystemsManager.connected &&
            ControlSystemsManager.currentSystem?.servicesManager?.geofencingEnabled == true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        section = GeofenceSection(activity, true)
    }

    override fun setMenu() {
        controller.add(getString(R.string.add)) { uiTryTo { GeofenceEditActivity.create(activity) } }
        controller.add(getString(R.string.delete)) { setAction(Section.Action.DELETE) }
    }

    override suspend fun refresh() {
        // Refresh fetches nothing itself; it only clears the manager's panelPromise.
        GeofencesManager.panelPromise.clear()
    }

    companion object {
        fun key(): String = "Geofences"
    }
}
