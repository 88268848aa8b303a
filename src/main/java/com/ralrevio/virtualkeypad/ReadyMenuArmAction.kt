/*
 * Ready-menu arm action: it disables its view, shows busy, force-arms all levels on the current
 * system, then rebuilds the menu.
 */
package com.ralrevio.virtualkeypad

import android.view.View
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager

class ReadyMenuArmAction(private val activity: HikDoorbellViewActivity, private val v: View) : () -> Unit {

    override fun invoke() {
        activity.vibrate()
        // This blocks repeat taps while arming runs.
        v.isEnabled = false
        activity.armingMenu.showBusy(true)
        activity.uiTryTo({
            // This throws if no system is selected, and a null arming system becomes an empty
            // string.
            ArmedStatusManager.uiArm(ControlSystemsManager.currentSystem!!.panel.legacyId, ArmedStatusManager.Level.ALL.armLevels(), ArmedStatusManager.Mode.FORCE, ControlSystemsManager.currentSystem!!.id, systemType = ControlSystemsManager.currentSystem?.panel?.armingSystem ?: "")
        }, {
            activity.readyMenu()
        })
    }

}
