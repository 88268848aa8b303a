/*
 * Function object mapping a control system to its integer id.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.ControlSystem

object SystemIdSelector : (ControlSystem) -> Int {
    override fun invoke(system: ControlSystem): Int {
        return system.id
    }
}
