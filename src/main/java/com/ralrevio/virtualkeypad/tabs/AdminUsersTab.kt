/*
 * Builds an admin screen listing the control systems on which the current user may edit user codes
 * across panels, and opens UsersTab for the tapped one. It mirrors the schedules admin tab,
 * differing only in the permission and services-manager flags checked and the tab opened.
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

class AdminUsersTab : AdminTab() {

    override fun name(): String {
        return VirtualKeypadApplication.instance.getString(R.string.users)
    }

    override fun icon(): String {
        return VirtualKeypadApplication.instance.getString(R.string.dmpicon_user)
    }

    override fun available(): Boolean {
        // Exact, case-sensitive comparison against "admin".
        return UserManager.getUser().role == "admin"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.template_system_layout, container, false)
        val systemList = view.findViewById<View>(R.id.system_list) as ListView
        setDefaultViews(view, true)

        // Only systems where the user may manage user codes across panels
        val systems = ArrayList<ControlSystem>()
        // A null result from getSystems() throws; otherwise systems are checked in the manager's
        // iteration order.
        for (system in ControlSystemsManager.getSystems()!!.values) {
            val permission = UserManager.getUser().userPermissions[system.id]
            if (permission != null) {
                val servicesManager = system.servicesManager
                // A system is listed only if the user has a permission entry for its id with
                // multiPanelUserCodesEnabled and the system has a services manager with
                // userCodeEditEnabled.
                if (permission.multiPanelUserCodesEnabled && servicesManager != null && servicesManager.userCodeEditEnabled) {
                    systems!!.add(system)
                }
            }
        }

        // Tapping a row sets that system as current and switches to UsersTab.
        systemList!!.adapter = SystemAdapter(UsersTab::class.java, systems)

        return view
    }

    companion object {
        /**
         * Fixed string identifier for this tab, equal to its class name.
         */
        fun key(): String {
            return "AdminUsersTab"
        }
    }
}
