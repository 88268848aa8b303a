/*
 * Builds an admin screen listing the control systems on which the current user may edit schedules
 * across panels, and opens SchedulesTab for the tapped one. onCreateView inflates the shared
 * system layout, fills the header through AdminTab.setDefaultViews, filters the systems, then
 * hands them to SystemAdapter.
 */
package com.ralrevio.virtualkeypad.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.VirtualKeypadApplication
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.UserManager
import com.ralrevio.virtualkeypad.models.ControlSystem

class AdminSchedulesTab : AdminTab() {

    override fun name(): String {
        return VirtualKeypadApplication.instance.getString(R.string.schedules)
    }

    override fun icon(): String {
        return VirtualKeypadApplication.instance.getString(R.string.dmpicon_schedule)
    }

    override fun available(): Boolean {
        // Case-sensitive string match, so a role such as "Admin" hides this tab.
        return UserManager.getUser().role == "admin"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.template_system_layout, container, false)
        val systemList = view.findViewById<View>(R.id.system_list) as ListView
        setDefaultViews(view, true)

        // Only systems where the user may manage schedules across panels
        val systems = ArrayList<ControlSystem>()
        // Rows keep the iteration order of the manager's values; a null from getSystems() throws
        // here.
        for (system in ControlSystemsManager.getSystems()!!.values) {
            val permission = UserManager.getUser().userPermissions[system.id]
            if (permission != null) {
                val servicesManager = system.servicesManager
                // All three checks must pass: a permission entry for the system id,
                // multiPanelSchedulesEnabled on it, and a non-null servicesManager with
                // scheduleEditEnabled; a permitted system without a services manager is skipped.
                if (permission.multiPanelSchedulesEnabled
                        && servicesManager != null
                        && servicesManager.scheduleEditEnabled) {
                    systems!!.add(system)
                }
            }
        }

        // With no qualifying systems the list shows no rows.
        systemList.adapter = SystemAdapter(SchedulesTab::class.java, systems)

        return view
    }

    companion object {
        fun key(): String {
            return "AdminSchedulesTab"
        }
    }
}
