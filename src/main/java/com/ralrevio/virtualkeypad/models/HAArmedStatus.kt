/*
 * Arming status for a panel with two arming choices, home and away. armedMode "AWAY" counts as
 * fully armed, "OFF" as disarmed, and any other value falls through to home. The icon and status
 * text are derived from armedMode on each read.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.SystemOptionsManager

class HAArmedStatus : ArmedStatus() {

    /**
     * Order matters: setHomeLabel writes index 0, so the home option must stay first.
     */
    internal var options = arrayOf<ArmingOption>(
        object : ArmingOption(R.string.home, "dmpicon_arming_home", "dmpicon_large_armed_home", ArmedStatusManager.Level.PERIMETER) {
            override fun canArmInstant(): Boolean {
                return true
            }
        },
        object : ArmingOption(R.string.away, "dmpicon_arming_away", "dmpicon_large_armed_away", ArmedStatusManager.Level.ALL) {
            override fun canArmInstant(): Boolean {
                return false
            }
        }
    )

    /**
     * Changes the label of the home option in place, which then shows in armingOptions because
     * that returns the same array.
     */
    fun setHomeLabel(l: Int) {
        options[0].label = l
    }

    override fun allArmed(): Boolean {
        return armedMode == "AWAY"
    }

    override fun allDisarmed(): Boolean {
        return armedMode == "OFF"
    }

    override val armingIcon: Int get() {
        if (allArmed()) {
            return R.string.arming_cell_large_armed_away
        } else if (allDisarmed()) {
            return R.string.arming_cell_large_armed_disarmed
        } else {
            // Home mode
            return R.string.arming_cell_large_armed_home
        }
    }

    override val armingStatus: Int get() {
        if (allArmed()) {
            return R.string.armed_away
        } else if (allDisarmed()) {
            return R.string.your_system_is_disarmed
        } else {
            // Home mode
            return if (SystemOptionsManager.keypadType == SystemOptionsManager.KEYPAD_TYPE.NORMAL)
                R.string.armed_home
            else
                R.string.armed_stay
        }
    }

    override val armingOptions: Array<ArmingOption> get() {
        return options
    }

    /**
     * Always "1,2", one level per arming option.
     */
    override val levels: String get() {
        return "1,2"
    }
}
