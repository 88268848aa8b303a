/*
 * Shows the thermostats held by ThermostatManager as a ZwaveSection, one CellID per thermostat.
 * collect rebuilds the cells and restores their include flags from included; onLoad also refreshes
 * when a shown thermostat stops changing. makeView builds each row through NewThermostatController
 * and adds a rename button in edit mode.
 */
package com.ralrevio.virtualkeypad.sections

import android.view.View
import android.view.ViewGroup

import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.controllers.NewThermostatController
import com.ralrevio.virtualkeypad.managers.ThermostatManager
import com.ralrevio.virtualkeypad.tabs.ThermostatsTab
import com.ralrevio.virtualkeypad.views.CellID

class ThermostatSection(activity: MenuActivity, showAll: Boolean = true) : ZwaveSection(activity, showAll) {
    override val name: String = context.getString(R.string.thermostats)
    override val iconId = R.string.dmpicon_temperature
    override val supportsChange = true
    override val tabKey = ThermostatsTab.key()
    override val priority = Section.THERMOSTAT_KEY

    override suspend fun collect() {
        val thermostats = ThermostatManager.get()
        collection.clear()
        thermostats.forEach { collection.add(CellID(it)) }
        // The cells were just recreated, so each one's include flag is reset from its membership
        // in included.
        collection.forEach { it.include = included.contains(it) }
        notifyDataSetChanged()
    }

    override suspend fun onLoad() {
        super.onLoad()

        // Refresh once a shown thermostat that is still changing settles
        if (ThermostatManager.thermostats.any { it.changing() && filtered.contains(CellID(it)) })
            ThermostatManager.watchMovement().always { _, _, _ -> notifyDataSetChanged() }
    }

    override fun makeView(item: CellID, parent: ViewGroup, convertView: View?): View {
        // A number with no matching thermostat yields the recycled view, or an empty View, instead
        // of a controller row.
        val thermostat = ThermostatManager.getByNumber(item.id) ?: return convertView ?: View(parent.context)
        val controller = NewThermostatController(parent, thermostat, this)

        // Only edit mode reveals the edit button and wires it to rename.
        if (action == Section.Action.EDIT) {
            val editView = controller.root.findViewById<View>(R.id.edit_button)
            editView.visibility = View.VISIBLE
            editView.setOnClickListener { rename(thermostat) }
        }

        return controller.root
    }
}
