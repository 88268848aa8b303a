/*
 * Armed status for a single-level system. An armedMode of "ARMED" counts as all armed and "OFF" as
 * all disarmed, and these decide the status text and icon.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager

class SingledArmedStatus : ArmedStatus() {
    /**
     * Holds only a disarmed option, and that option refuses instant arming.
     */
    internal var options = arrayOf<ArmingOption>(
        object : ArmingOption(
            R.string.disarmed,
            "dmpicon_arming_disarmed",
            "dmpicon_large_arming_disarmed",
            ArmedStatusManager.Level.ALL
        ) {
            override fun canArmInstant(): Boolean {
                return false
            }
        })

    override val armingStatus: Int get() {
        return if (allArmed()) R.string.armed_all else R.string.your_system_is_disarmed
    }

    override val armingIcon: Int get() {
        return if (allArmed()) R.string.arming_cell_large_armed_single else R.string.arming_cell_large_armed_disarmed
    }

    override val armingOptions: Array<ArmingOption> get() {
        return options
    }

    override val levels: String get() {
        return "1"
    }

    /**
     * Any other armedMode makes both allArmed and allDisarmed false, so the status and icon show
     * disarmed.
     */
    override fun allArmed(): Boolean {
        return armedMode == "ARMED"
    }

    override fun allDisarmed(): Boolean {
        return armedMode == "OFF"
    }
}
