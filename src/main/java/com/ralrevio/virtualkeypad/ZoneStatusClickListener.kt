/*
 * Lets the user pick a visible zone state from a selection dialog and stores it as the action's
 * zone trigger, clearing any system trigger and then refreshing the activity's view.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.models.UserProgrammableAction

internal class ZoneStatusClickListener(private val activity: UserActionEditActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.uiTryTo {
            // The names built below keep this sorted order, so the index the dialog returns points
            // straight back into zoneStates.
            val zoneStates = UserProgrammableAction.ZONE_STATE.values().filter { it.doShow }.sortedBy { it.name }
            val zoneStateNames = zoneStates.map { activity.getString(it.stringRes) }
            val result = DialogHelper.selectDialog(activity, R.string.choose_zone_status, zoneStateNames.toTypedArray())
            // A dismissed dialog leaves the triggers unchanged
            activity.userAction.zoneStatusTrigger = if (result!=null) zoneStates[result] else return@uiTryTo
            // A chosen zone trigger replaces any system trigger.
            activity.userAction.systemTrigger = null
            activity.updateView()
        }
    }
}
