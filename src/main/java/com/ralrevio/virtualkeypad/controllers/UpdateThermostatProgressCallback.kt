/*
 * Progress callback that redraws the controller's view on every progress event and ignores the
 * thermostat value it receives.
 */
package com.ralrevio.virtualkeypad.controllers

import com.ralrevio.virtualkeypad.models.Thermostat
import org.jdeferred.ProgressCallback

class UpdateThermostatProgressCallback<P>(private val controller: NewThermostatController): ProgressCallback<Thermostat> {
    override fun onProgress(thermostat: Thermostat?) {
        controller.updateView()
    }
}
