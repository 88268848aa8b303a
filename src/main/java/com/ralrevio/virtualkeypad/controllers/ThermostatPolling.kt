/*
 * A thermostat that is not changing gets one redraw and no watch; a changing one gets a movement
 * watch that redraws on each progress event, with the promise kept as poller until it settles.
 */
package com.ralrevio.virtualkeypad.controllers

import com.ralrevio.virtualkeypad.managers.ThermostatManager
import org.jdeferred.AlwaysCallback
import org.jdeferred.ProgressCallback

suspend fun NewThermostatController.pollThermostat() {
    if (!this.thermostat.changing()) {
        this.updateView()
        return
    }
    val promise = ThermostatManager.watchMovement(this.thermostat)
    promise?.progress(ProgressCallback {
        this.updateView()
    })
    promise?.always(AlwaysCallback { _, _, _ ->
        this.poller = null
    })
    this.poller = promise
}
