/*
 * Clears the doorbell manager's data whenever the control system changes, ignoring both the old
 * and new values.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.ControlSystem

internal object HikvisionDoorbellManagerSystemChangeListener : Function2<ControlSystem?, ControlSystem?, Unit> {
    override fun invoke(old: ControlSystem?, new: ControlSystem?) {
        HikvisionDoorbellManager.cleanup()
    }
}
