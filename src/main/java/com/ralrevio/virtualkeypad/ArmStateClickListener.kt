/*
 * Handles a click on the arm-state control by offering the displayable armed states in a selection
 * dialog, then storing the picked state and redrawing.
 */
package com.ralrevio.virtualkeypad

import android.view.View

import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.models.UserProgrammableAction

class ArmStateClickListener(private val activity: UserActionEditActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.uiTryTo {
            // The names list is built from this filtered list in the same order, so the dialog's
            // returned index maps straight back into it.
            val values = UserProgrammableAction.ARMED_STATE.values().filter { it.doShow }
            val names = values.map { activity.getString(it.stringRes) }

            DialogHelper.selectDialog(
                activity, R.string.choose_zone_status, names.toTypedArray()
            )?.let {
                activity.userAction.armState = values[it]
                activity.updateView()
            }
        }
    }
}
