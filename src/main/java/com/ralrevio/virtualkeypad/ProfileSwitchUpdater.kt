package com.ralrevio.virtualkeypad

import android.widget.Switch

import com.ralrevio.virtualkeypad.managers.SiteManager

/**
 * Sets the enabled status of the profile checkboxes based on the number that are currently checked, and the maximum
 * allowed. In addition, checkboxes that are checked are kept enabled.
 */
internal object ProfileSwitchUpdater : Function1<Map<Int, Switch>, Unit> {
    /**
     * With no current site or limit, the limit is 0 and every unchecked switch is disabled. With a
     * limit of 2 and 2 checked, all are disabled.
     */
    override fun invoke(boxes: Map<Int, Switch>) {
        val switches = boxes.values

        val checkedBoxes = switches.filter {
            it.isChecked
        }

        for (switch in switches) {
            switch.isEnabled =
                checkedBoxes.count() < SiteManager.currentSite?.billingSystem?.panel?.hardwareFamily?.profileLimit ?: 0
        }

        // Must run after the loop above so checked switches stay enabled and can be unchecked.
        for (box in checkedBoxes) {
            box.isEnabled = true
        }
    }
}
