/*
 * Shows the two door states, OFF_NORMAL and NORMAL, in a selection dialog.
 * SiteRuleZoneStateDoneCallback stores the pick as the rule's zone status trigger.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.dialogs.SelectDialog
import com.ralrevio.virtualkeypad.models.UserProgrammableAction

internal class SiteRuleZoneStateClickListener(val activity: SiteRuleEditActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val selectDialog = SelectDialog<UserProgrammableAction.ZONE_STATE>(activity)
        val options = mutableListOf<UserProgrammableAction.ZONE_STATE>()
        // The list always holds this fixed pair in this order; nothing filters it before the rows
        // are added.
        options.addAll(setOf(UserProgrammableAction.ZONE_STATE.OFF_NORMAL, UserProgrammableAction.ZONE_STATE.NORMAL))
        for (state in options) {
            selectDialog.add(ZoneStateInflater(activity, state), state)
        }
        selectDialog.show(activity.getString(R.string.choose_door_state)).done(SiteRuleZoneStateDoneCallback(this))
    }
}
