/*
 * Empties the manager's cached devices, channels and pending promises, and clears the doorbell.
 */
package com.ralrevio.virtualkeypad.managers

import com.ralrevio.virtualkeypad.models.ControlSystem

fun VideoManager.ControlSystemChanged(prev: ControlSystem?, afterSys: ControlSystem?) {
  devicePromises.clear()
  channelPromises.clear()
  devices.clear()
  channels.clear()
  doorbell = null
}
