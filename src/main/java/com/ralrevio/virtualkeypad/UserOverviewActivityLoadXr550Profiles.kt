/*
 * Fetches profiles only when the current system's panel is in the XR550 family; any other panel,
 * or none, skips loading.
 */
package com.ralrevio.virtualkeypad

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.models.ControlSystemPanel

private suspend fun UserOverviewActivity.loadXr550Profiles() {
    if (ControlSystemsManager.currentSystem?.panel?.hardwareFamily == ControlSystemPanel.Family.XR550) {
        ProfileManager.get()
    }
}
