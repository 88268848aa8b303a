/*
 * Wires the thermostat screen's buttons to a Thermostat model and calls update after each change.
 * Mode and fan buttons write their enum constant's name into t.mode or t.fanMode. They do nothing
 * while the updating flag is set or when the value would not change. The up and down buttons step
 * the setpoint of the current mode.
 */
package com.ralrevio.virtualkeypad.controllers

import android.view.View
import android.widget.TextView
import com.ralrevio.virtualkeypad.R
import com.ralrevio.virtualkeypad.managers.SettingsManager
import com.ralrevio.virtualkeypad.models.Thermostat
import java.util.EnumSet

class ThermostatActionController(root: View, modify: Boolean, toggle: Boolean, on: Boolean, thermostat: Thermostat) : ThermostatController (root, null, modify, toggle, on, thermostat) {
    /**
     * Each constant links a mode to its button id, and the constant's name is the string matched
     * in the when blocks below.
     */
    enum class Mode(var id: Int) {
        COOL(R.id.cool_button),
        HEAT(R.id.heat_button),
        AUTO(R.id.auto_button),
        OFF(R.id.off_button)
    }

    enum class FanMode(var id: Int) {
        AUTO(R.id.fan_auto_button),
        ON(R.id.fan_on_button)
    }

    override fun readyControls() {
        // Finds each mode's button under root; the cast throws if the view is missing or is not a
        // TextView.
        EnumSet.allOf(Mode::class.java).forEach {
            (root.findViewById<View>(it.id) as TextView).setOnClickListener { _ ->
                if (!this.updating && t.mode != it.name) {
                    // Stores the constant's name, so tapping the HEAT button sets t.mode to
                    // "HEAT".
                    t.mode = it.name
                    update()
                }
            }
        }

        EnumSet.allOf(FanMode::class.java).forEach {
            (root.findViewById<View>(it.id) as TextView).setOnClickListener { _ ->
                if (!this.updating && t.fanMode != it.name) {
                    t.fanMode = it.name
                    update()
                }
            }
        }

        upButton.setOnClickListener {
            // The step is 1.8 under Celsius and 1.0 otherwise. For example, in HEAT mode under
            // Fahrenheit the new setpoint is roundTo(setpointHeating, 1.0) + 1.0.
            val tempDiff = if (SettingsManager.temperatureUnit == SettingsManager.Temperature.CELSIUS) 1.8 else 1.0

            // Only COOL, HEAT and AUTO have a setpoint. In OFF or any other mode the click returns
            // early and update is skipped.
            when (t.mode) {
                "COOL" -> t.setCool(roundTo(t.setpointCooling, tempDiff) + tempDiff)
                "HEAT" -> t.setHeat(roundTo(t.setpointHeating, tempDiff) + tempDiff)
                "AUTO" -> t.setAuto(roundTo(t.setpointAuto, tempDiff) + tempDiff)
                else -> return@setOnClickListener
            }

            // Runs only after a setpoint was actually changed.
            update()
        }

        downButton.setOnClickListener {
            val tempDiff = if (SettingsManager.temperatureUnit == SettingsManager.Temperature.CELSIUS) 1.8 else 1.0

            // Mirrors the up button but subtracts the step, and no lower bound is checked here.
            when (t.mode) {
                "COOL" -> t.setCool(roundTo(t.setpointCooling, tempDiff) - tempDiff)
                "HEAT" -> t.setHeat(roundTo(t.setpointHeating, tempDiff) - tempDiff)
                "AUTO" -> t.setAuto(roundTo(t.setpointAuto, tempDiff) - tempDiff)
                else -> return@setOnClickListener
            }

            update()
        }
    }
}
