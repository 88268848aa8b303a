/*
 * One selectable arming level, with its label resource, icon names and instant-arming rule.
 */
package com.ralrevio.virtualkeypad.models

import com.ralrevio.virtualkeypad.managers.ArmedStatusManager

abstract class ArmingOption(var label: Int, var fontIcon: String, var largeFontIcon: String, var level: ArmedStatusManager.Level) {

    abstract fun canArmInstant(): Boolean
}
