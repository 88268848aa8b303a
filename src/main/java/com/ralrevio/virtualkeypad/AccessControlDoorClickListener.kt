/*
 * Handles a tap on the access-control door setting. It opens a doors dialog over the settings
 * screen, saves the chosen door's number under the doorbell's serial number, and then refreshes
 * the activity.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.managers.DataManager

class AccessControlDoorClickListener(val activity: HikDoorbellSettingsActivity):View.OnClickListener {
    override fun onClick(v: View?) {
        DialogHelper.showDoorsDialog(
                c = activity,
                parent = R.string.settings)
            .done {
                DataManager.putInt(
                        bundle = "HikDoorbellAccessControl",
                        key = activity.doorbell?.serialNumber.toString(),
                        value = it.number
                )
                activity.updateView()
            }
    }
}
