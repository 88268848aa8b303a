package com.ralrevio.virtualkeypad

import android.view.LayoutInflater
import android.view.View
import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.models.ArmingOption

class ArmOptionAction(
    private val v: View,
    private val option: ArmingOption,
    private val menu: ReadyMenuHandler,
    private val inflater: LayoutInflater
) : () -> Unit {
    override fun invoke() {
        menu.activity.armingMenu.showBusy(true)

        // Disabled before the request so repeated taps cannot send a second arm command.
        v.isEnabled = false
        menu.activity.vibrate()

        menu.activity.uiTryTo({
            // The !! calls throw if no system is selected, while systemType falls back to an
            // empty string when the panel or value is missing.
            ArmedStatusManager.uiArm(
                legacyId = ControlSystemsManager.currentSystem!!.panel.legacyId,
                areas = option.level.armLevels(),
                m = ArmedStatusManager.Mode.FORCE,
                panelId = ControlSystemsManager.currentSystem!!.id,
                systemType = ControlSystemsManager.currentSystem?.panel?.armingSystem ?: ""
            )
        }, {
            menu.activity.readyMenu()
        })
    }
}
