/*
 * Calls SharedVideoManager.clearEverything on every invocation and ignores both control system
 * arguments.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.ControlSystem

internal object ClearOnControlSystemChange : (ControlSystem?, ControlSystem?) -> Unit {
    override fun invoke(p1: ControlSystem?, p2: ControlSystem?) {
        SharedVideoManager.clearEverything()
    }
}
