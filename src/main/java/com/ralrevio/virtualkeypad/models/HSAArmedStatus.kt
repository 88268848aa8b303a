/*
 * Arming status for a panel with three arming choices: home, sleep and away. armedMode "AWAY" is
 * fully armed and "OFF" is disarmed; "SLEEP" is checked after those two, and any other value is
 * treated as home. The icon and status text are derived from armedMode on each read, with keypad
 * type choosing between home and stay wording.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.SystemOptionsManager

class HSAArmedStatus : ArmedStatus() {

    /**
     * Home must stay at index 0 because setHomeLabel writes that slot; away is the only option
     * that returns false from canArmInstant.
     */
    internal var options = arrayOf<ArmingOption>(
        object : ArmingOption(R.string.home, "dmpicon_arming_home", "dmpicon_large_armed_home", ArmedStatusManager.Level.PERIMETER) {
            override fun canArmInstant(): Boolean {
                return true
            }
        },
        object : ArmingOption(R.string.sleep, "dmpicon_arming_sleep", "dmpicon_large_armed_sleep", ArmedStatusManager.Level.SLEEP) {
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
        } else if (armedMode == "SLEEP") {
            return R.string.arming_cell_large_armed_sleep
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
        } else if (armedMode == "SLEEP") {
            return R.string.armed_sleep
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
     * Always "1,2,3", one level per arming option.
     */
    override val levels: String get() {
        return "1,2,3"
    }

}
