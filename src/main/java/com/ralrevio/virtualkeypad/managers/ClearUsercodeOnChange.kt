/*
 * Resets the current usercode on every call; both control system arguments are ignored.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.ControlSystem

object ClearUsercodeOnChange : (ControlSystem?, ControlSystem?) -> Unit {
    override fun invoke(p1: ControlSystem?, p2: ControlSystem?) {
        ControlSystemsManager.currentUsercode = null
    }
}
