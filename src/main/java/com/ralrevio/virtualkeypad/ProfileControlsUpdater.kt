package com.ralrevio.virtualkeypad

import android.widget.Switch
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager

internal object ProfileControlsUpdater : (Map<Int, Switch>) -> Unit {
    override fun invoke(controls: Map<Int, Switch>) {
        // Once the panel's profile limit is reached, only the already checked switches stay enabled
        val checkedControls = controls.values.filter { it.isChecked }
        // With no current system the limit is 0, so every switch is disabled here.
        controls.values.forEach { control ->
            control.isEnabled = checkedControls.size < (ControlSystemsManager.currentSystem?.panel?.hardwareFamily?.profileLimit ?: 0)
        }

        // Keeps checked switches usable, so a choice can still be cleared at the limit.
        checkedControls.forEach { it.isEnabled = true }
    }
}
