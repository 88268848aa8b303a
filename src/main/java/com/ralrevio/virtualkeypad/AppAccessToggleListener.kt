/*
 * Records a deferred panel change for each user linked to the activity's person, stored in
 * appAccessPromise so it runs later rather than on the toggle.
 */
package com.ralrevio.virtualkeypad

import android.widget.CompoundButton
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.UserManager

internal class AppAccessToggleListener(private val activity: UserOverviewActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Only the first change is captured; later toggles leave an already pending action as it
        // is.
        if (activity.appAccessPromise == null) {
            if (isChecked) {
                // Checked stores a removePanel action and unchecked a givePanel one; the current
                // system id is read, and must be non-null, only when the action runs.
                activity.appAccessPromise = {
                    UserManager.users.filter { it.personId == activity.person?.id }.forEach { UserManager.removePanel(it, ControlSystemsManager.currentSystem?.id!!) }
                }
            } else {
                activity.appAccessPromise = {
                    UserManager.users.filter { it.personId == activity.person?.id }.forEach { UserManager.givePanel(it, ControlSystemsManager.currentSystem?.id!!) }
                }
            }
        }
    }
}
