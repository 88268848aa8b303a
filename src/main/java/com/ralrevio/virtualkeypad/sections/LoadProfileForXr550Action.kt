/*
 * Loads the profile through ProfileManager only when the current control system's panel is in the
 * XR550 family. Otherwise it returns without doing anything.
 */
package com.ralrevio.virtualkeypad.sections

import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.managers.ProfileManager
import com.ralrevio.virtualkeypad.models.ControlSystemPanel

internal class LoadProfileForXr550Action : suspend () -> Unit {
  override suspend fun invoke() {
    // A null system or panel lands in the else branch.
    when (ControlSystemsManager.currentSystem?.panel?.hardwareFamily) {
      ControlSystemPanel.Family.XR550 -> ProfileManager.get()
      else -> {}
    }
  }
}
