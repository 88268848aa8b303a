package com.ralrevio.virtualkeypad

import android.widget.Switch

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager

internal object ProfileSwitchUpdater : (Map<Int, Switch>) -> Unit {
    override fun invoke(controls: Map<Int, Switch>) {
        val switches = controls.values
        val checkedSwitches = switches.filter { it.isChecked }
        switches.forEach {
            // Elvis binds tighter than `<`, so this compares against the limit, or 0 when there is
            // no current system. With no system, every switch is disabled.
            it.isEnabled = (checkedSwitches.size) < ControlSystemsManager.currentSystem?.panel?.hardwareFamily?.profileLimit
                ?: 0
        }
        // Checked switches stay enabled so they can always be unchecked. For example, with a limit
        // of 3 and 3 checked, only the unchecked ones lock.
        checkedSwitches.forEach { it.isEnabled = true }
    }
}
