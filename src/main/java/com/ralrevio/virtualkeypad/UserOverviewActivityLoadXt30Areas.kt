/*
 * Fetches areas only for an XT30 family panel whose arming system is "AREA"; otherwise nothing
 * loads.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.AreasManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.models.ControlSystemPanel

private suspend fun UserOverviewActivity.loadXt30Areas() {
    if (ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XT30
        && ControlSystemsManager.currentSystem!!.panel.armingSystem == "AREA") {
        AreasManager.get()
    }
}
