/*
 * Ready-menu disarm action: it shows busy, disarms all levels, and rebuilds the menu through
 * readyMenu().
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.ArmedStatusManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager

class ReadyMenuDisarmAction(private val activity: HikDoorbellViewActivity) : () -> Unit {

    override fun invoke() {
        activity.vibrate()
        activity.armingMenu.showBusy(true)
        activity.uiTryTo({
            // A null arming system falls back to an empty string.
            ArmedStatusManager.uiDisarm(ArmedStatusManager.Level.ALL, ControlSystemsManager.currentSystem?.panel?.armingSystem ?: "")
        }, {
            activity.readyMenu()
        })
    }

}
