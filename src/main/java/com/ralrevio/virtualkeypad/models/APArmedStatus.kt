/*
 * Describes a panel's arming state through one armed mode string, with fixed levels "1,2" and two
 * options, perimeter and all. The icon and status text are both picked by checking allArmed, then
 * allDisarmed, so any mode other than ALL or OFF falls to the perimeter resources.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager

class APArmedStatus : ArmedStatus() {

    override val levels: String
        get() = "1,2"

    /**
     * Only the perimeter option allows instant arming; the all option does not.
     */
    internal var options: Array<ArmingOption> = arrayOf(object : ArmingOption(R.string.perimeter, "dmpicon_arming_perimeter", "dmpicon_large_armed_perimeter", ArmedStatusManager.Level.PERIMETER) {

        override fun canArmInstant(): Boolean {
            return true
        }
    }, object : ArmingOption(R.string.all, "dmpicon_armed_all", "dmpicon_large_armed_all", ArmedStatusManager.Level.ALL) {

        override fun canArmInstant(): Boolean {
            return false
        }
    })

    override val armingIcon: Int
        get() = when {
            allArmed() -> R.string.arming_cell_large_armed_all
            allDisarmed() -> R.string.arming_cell_large_armed_disarmed
            else -> R.string.arming_cell_large_armed_perimeter
        }

    override val armingStatus: Int
        get() = when {
            allArmed() -> R.string.armed_all
            allDisarmed() -> R.string.your_system_is_disarmed
            else -> R.string.armed_perimeter
        }

    override val armingOptions: Array<ArmingOption>
        get() = options

    /**
     * These are exact, case-sensitive matches; a null armedMode makes both checks false, which
     * shows as perimeter.
     */
    override fun allArmed(): Boolean {
        return "ALL" == armedMode
    }

    override fun allDisarmed(): Boolean {
        return "OFF" == armedMode
    }
}
