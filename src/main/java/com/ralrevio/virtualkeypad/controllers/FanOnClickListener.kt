/*
 * Click handler that asks the thermostat controller to set the fan mode to ON whenever its
 * attached view is tapped.
 */
package com.ralrevio.virtualkeypad.controllers

import android.view.View
import com.ralrevio.virtualkeypad.models.Thermostat
import org.jetbrains.anko._LinearLayout

class FanOnClickListener(private val layout: _LinearLayout, private val controller: NewThermostatController): View.OnClickListener {
    override fun onClick(view: View?) {
        controller.setFanMode(Thermostat.FanMode.ON)
    }
}
