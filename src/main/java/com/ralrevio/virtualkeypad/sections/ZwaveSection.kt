/*
 * Gives Z-Wave device sections a rename action: prompt for a name, write it onto the device, save
 * it through ZWaveDeviceManager behind a progress dialog, then refresh the section.
 */
package com.ralrevio.virtualkeypad.sections

import android.app.ProgressDialog
import android.text.InputFilter
import com.ralrevio.virtualkeypad.MenuActivity
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.helpers.DialogHelper
import com.ralrevio.virtualkeypad.helpers.TextDialogResult
import com.ralrevio.virtualkeypad.managers.ZWaveDeviceManager
import com.ralrevio.virtualkeypad.models.ZWaveDevice
import com.ralrevio.virtualkeypad.tabs.Tab

abstract class ZwaveSection(activity: MenuActivity, showAll: Boolean = true, tab: Tab? = null) : Section(activity, showAll, tab) {
    fun rename(d: ZWaveDevice) = uiTryTo {
        // Input is capped at ZWaveDeviceManager.MAX_NAME_LENGTH and forced to upper case. Any
        // result other than Okay ends the action with the device unchanged.
        var name = DialogHelper.textDialog(
                hostActivity,
                d.name,
                filters = arrayListOf<InputFilter>(
                        InputFilter.LengthFilter(ZWaveDeviceManager.MAX_NAME_LENGTH),
                        InputFilter.AllCaps()
                )
        ) as? TextDialogResult.Okay ?: return@uiTryTo

        val oldName = d.name
        d.name = name.string.toString()
        ProgressDialog(hostActivity).apply {
            setTitle(R.string.saving)

            show()

            try {
                ZWaveDeviceManager.rename(d)
            } catch (e: Throwable) {
                // A failed save puts the earlier name back on the device object, then rethrows so
                // the error reaches uiTryTo.
                d.name = oldName
                throw e
            } finally {
                // This runs on success and failure alike, so the dialog is always dismissed and
                // the list redraws with either the new name or the restored one.
                this.dismiss()
                notifyDataSetChanged()
            }
        }
    }
}
