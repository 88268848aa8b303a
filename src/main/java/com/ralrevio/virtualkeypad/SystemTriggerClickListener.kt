/*
 * Lets the user pick a system-state trigger for the edited action, offering only the states this
 * panel shows, in display order. A choice clears the zone-based fields and redraws the screen.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.models.UserProgrammableAction

class SystemTriggerClickListener(private val activity:UserActionEditActivity):View.OnClickListener {

    override fun onClick(view: View?) {

        activity.apply {

            uiTryTo {

                // panel is null when there is no current system, and doShow receives it as is.
                val panel = ControlSystemsManager.currentSystem?.panel
                //only show system states relevant to this panel
                val systemStates = UserProgrammableAction.SYSTEM_STATE.values()
                        .filter { it.doShow(panel) }
                        .sortedBy { it.displayOrder }

                // The labels keep the order of systemStates, so the index the dialog returns maps
                // back to the same state.
                val systemStateStrings = systemStates
                        .map { getString(it.stringRes) }
                        .toTypedArray()

                DialogHelper.selectDialog(this, R.string.choose_system_action, systemStateStrings)?.let { index ->

                    userAction.systemTrigger = systemStates[index]
                    // A system trigger replaces any zone-based trigger, so zone status, zone and
                    // arm state are reset together.
                    userAction.zoneStatusTrigger = null
                    userAction.zone = null
                    userAction.armState = (UserProgrammableAction.ARMED_STATE.UNSET)

                    updateView()
                }
            }
        }
    }
}
