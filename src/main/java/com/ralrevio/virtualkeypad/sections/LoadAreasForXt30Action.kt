/*
 * Fetches areas through AreasManager only when the current control system's panel is in the XT30
 * family and its arming system is "AREA". Every other case does nothing.
 */
package com.ralrevio.virtualkeypad.sections

import com.ralrevio.virtualkeypad.managers.AreasManager
import com.ralrevio.virtualkeypad.managers.ControlSystemsManager
import com.ralrevio.virtualkeypad.models.ControlSystemPanel

internal class LoadAreasForXt30Action : suspend () -> Unit {
  override suspend fun invoke() {
    // A missing current system or panel yields null, which falls through to the else branch.
    when (ControlSystemsManager.currentSystem?.panel?.hardwareFamily) {
      ControlSystemPanel.Family.XT30 -> when {
        // Reaching the XT30 branch means currentSystem and panel were non-null when read just
        // above.
        ControlSystemsManager.currentSystem!!.panel.armingSystem == "AREA" -> {
          AreasManager.get()
        }
      }
      else -> {}
    }
  }
}
