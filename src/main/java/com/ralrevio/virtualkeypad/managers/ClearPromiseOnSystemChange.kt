/*
 * Clears ScheduleManager.promise whenever the control system changes, ignoring both the old and
 * the new values.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.ControlSystem

internal object ClearPromiseOnSystemChange : (ControlSystem?, ControlSystem?) -> Unit {
    override fun invoke(old: ControlSystem?, new: ControlSystem?) {
        ScheduleManager.promise.clear()
    }
}
