/*
 * Arms the current control system's partition at the requested level and mode. If arming fails
 * with faulted zones, it shows a FaultDialog, waits for the mode the user picks and retries with
 * that mode. Any other ArmingError is passed to the caller.
 */
package com.ralrevio.virtualkeypad.helpers

import android.content.Context
import com.ralrevio.virtualkeypad.api.ArmingError
import com.ralrevio.virtualkeypad.dialogs.FaultDialog
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import java.util.concurrent.CancellationException

object ArmingHelper {

    suspend fun arm(c: Context, level: ArmedStatusManager.Armable, mode: ArmedStatusManager.Mode, instant: Boolean): ArmedStatusManager.Armable {
        // Both lookups use !!, so a current system must be selected before calling, or this
        // throws.
        val id = ControlSystemsManager.currentSystem!!.id
        val partitionId = ControlSystemsManager.currentSystem!!.panel.legacyId
        try {
            val levels: String = level.armLevels()
            ArmedStatusManager.uiArm(partitionId, levels, mode, id, instant = instant, systemType = ControlSystemsManager.currentSystem?.panel?.armingSystem ?: "")
        } catch (e: ArmingError) {
            if (e.badZones != null) {
                // Let the user choose how to handle the faulted zones, then retry with the chosen mode
                try {
                    val d = FaultDialog(c, e)
                    d.show()
                    // This is a recursive retry: each new fault opens another dialog, and only
                    // success, cancellation or a non-zone error ends the chain.
                    return arm(c, level, d.await(), instant)
                } catch (cancelled: CancellationException) {
                }
            } else {
                throw e
            }
        }
        // The code reaches this line after a successful arm and also after the dialog is
        // cancelled, and both cases return the requested level.
        return level
    }
}
