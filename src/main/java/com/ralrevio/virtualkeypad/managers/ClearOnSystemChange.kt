/*
 * Callable object that ignores both control systems passed to it and clears PersonsManager on
 * every call.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.ControlSystem

internal object ClearOnSystemChange : (ControlSystem, ControlSystem) -> Unit {
	override fun invoke(systemA: ControlSystem, systemB: ControlSystem) {
		PersonsManager.clear()
	}
}
