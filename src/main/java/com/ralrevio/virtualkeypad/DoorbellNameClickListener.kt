/*
 * Lets the user rename the current doorbell through a text dialog that runs inside the activity's
 * uiTryTo block. Only an Okay result changes anything. It sets the local name, vibrates briefly,
 * sends the name through saveSetting and passes it to saveSDK.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TextDialogResult
import com.ralrevio.virtualkeypad.managers.HikvisionDoorbellManager

class DoorbellNameClickListener(val activity: HikDoorbellSettingsActivity): View.OnClickListener {
    override fun onClick(v: View?) {

        activity.uiTryTo {
            // The dialog starts with the current name, or an empty string when no doorbell is
            // loaded.
            when (val result = DialogHelper.textDialog(activity, activity.doorbell?.name ?: "")){
                is TextDialogResult.Okay -> {
                    activity.doorbell?.name = result.string.toString()
                    activity.vibe.vibrate(50)
                    // The non-null assertions throw here if the system ID or doorbell is missing.
                    activity.saveSetting {
                        HikvisionDoorbellManager.updateDevice(
                                systemId = activity.systemId!!,
                                id = activity.doorbell!!.id,
                                name = result.string.toString()
                        )
                    }
                    activity.saveSDK(result.string.toString())
                }

                else -> { }
            }
        }

    }
}
